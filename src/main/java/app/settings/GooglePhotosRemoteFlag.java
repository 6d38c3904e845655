/*
 * Uses the same code conversion as GooglePhotosFlag. AppSettings uses it as
 * gallerySourceGooglePhotos's remote, read through read(), so an unset key here decodes "" with
 * this flag's default; it has no remote of its own.
 */
package app.settings;

import il.co.eltevik.lupagroupa.gallery.GooglePhotosMode;

@SuppressWarnings("WeakerAccess")
public class GooglePhotosRemoteFlag extends AppSettings.EnumFlag<GooglePhotosMode> {
  public GooglePhotosRemoteFlag(AppSettings settings, String key, GooglePhotosMode defaultValue, GooglePhotosMode fallbackValue,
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
