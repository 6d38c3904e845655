/*
 * Stores a DeleteAccountFragment.DebugMode as its mId string and decodes it with
 * DebugMode.fromCode and the default. With no remote, an unset key reads fallbackValue, and
 * write(null) removes the key.
 */
package app.settings;

import il.co.eltevik.lupagroupa.account.DeleteAccountFragment;

@SuppressWarnings("WeakerAccess")
public class DeleteAccountModeFlag extends AppSettings.EnumFlag<DeleteAccountFragment.DebugMode> {
  public DeleteAccountModeFlag(AppSettings settings, String key, DeleteAccountFragment.DebugMode defaultValue, DeleteAccountFragment.DebugMode fallbackValue, boolean reportable) {
    settings.super(key, defaultValue, fallbackValue, reportable);
  }

  @Override
  public String serialize(DeleteAccountFragment.DebugMode v) {
    return v != null ? v.mId : null;
  }

  @Override
  public DeleteAccountFragment.DebugMode deserialize(String s) {
    return DeleteAccountFragment.DebugMode.fromCode(s, defaultValue);
  }
}
