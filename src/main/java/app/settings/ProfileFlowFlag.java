package app.settings;

import il.co.eltevik.lupagroupa.account.ProfileUtils$FlowKind;

/**
 * Stored by code and decoded with findByCodeOr using defaultValue. With no remote, resolveDefault
 * returns fallbackValue.
 */
@SuppressWarnings("WeakerAccess")
public class ProfileFlowFlag extends AppSettings.EnumFlag<ProfileUtils$FlowKind> {
  public ProfileFlowFlag(AppSettings settings, String key, ProfileUtils$FlowKind defaultValue, ProfileUtils$FlowKind fallbackValue, boolean reportable) {
    settings.super(key, defaultValue, fallbackValue, reportable);
  }

  @Override
  public String serialize(ProfileUtils$FlowKind v) {
    return v != null ? v.code : null;
  }

  @Override
  public ProfileUtils$FlowKind deserialize(String s) {
    return ProfileUtils$FlowKind.findByCodeOr(s, defaultValue);
  }
}
