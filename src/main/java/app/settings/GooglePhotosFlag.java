/*
 * Stores a GooglePhotosMode as its code and decodes it with fromCodeOrDefault and the default.
 * While the key is unset, getValue returns the remote's decoded code when the switch resolves
 * true, else fallbackValue.
 */
package app.settings;

import il.co.eltevik.lupagroupa.gallery.GooglePhotosMode;

@SuppressWarnings("WeakerAccess")
public class GooglePhotosFlag extends AppSettings.EnumFlag<GooglePhotosMode> {
  public GooglePhotosFlag(AppSettings settings, String key, GooglePhotosMode defaultValue, GooglePhotosMode fallbackValue,
      AppSettings.EnumFlag<GooglePhotosMode> remoteFlag, AppSettings.BooleanFlag
      switchFlag, boolean reportable, boolean debugOnly) {
    settings.super(key, defaultValue, fallbackValue, remoteFlag, switchFlag, reportable, debugOnly);
  }

  @Override
  public String serialize(GooglePhotosMode v) {
    return v != null ? v.code : null;
  }

  @Override
  public GooglePhotosMode deserialize(String s) {
    return GooglePhotosMode.fromCodeOrDefault(s, defaultValue);
  }
}
