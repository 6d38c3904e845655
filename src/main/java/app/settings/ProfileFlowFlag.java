/*
 * Stores a ProfileFlowKind as its code and decodes it with findByCodeOr and the default. With no
 * remote, an unset key reads fallbackValue, and write(null) removes the key.
 */
package app.settings;

import il.co.eltevik.lupagroupa.account.ProfileFlowKind;

@SuppressWarnings("WeakerAccess")
public class ProfileFlowFlag extends AppSettings.EnumFlag<ProfileFlowKind> {
  public ProfileFlowFlag(AppSettings settings, String key, ProfileFlowKind defaultValue, ProfileFlowKind fallbackValue, boolean reportable) {
    settings.super(key, defaultValue, fallbackValue, reportable);
  }

  @Override
  public String serialize(ProfileFlowKind v) {
    return v != null ? v.code : null;
  }

  @Override
  public ProfileFlowKind deserialize(String s) {
    return ProfileFlowKind.findByCodeOr(s, defaultValue);
  }
}
