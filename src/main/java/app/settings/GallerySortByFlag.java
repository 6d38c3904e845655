/*
 * Stores a GalleryImage.DateFieldKind by its mId and decodes it with fromId and the default. With
 * no remote, an unset key reads the fallback, which equals the default.
 */
package app.settings;

import il.co.eltevik.lupagroupa.gallery.GalleryImage;

@SuppressWarnings("WeakerAccess")
public class GallerySortByFlag extends AppSettings.EnumFlag<GalleryImage.DateFieldKind> {
  public GallerySortByFlag(AppSettings settings, String key, GalleryImage.DateFieldKind defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public String serialize(GalleryImage.DateFieldKind v) {
    return v != null ? v.mId : null;
  }

  @Override
  public GalleryImage.DateFieldKind deserialize(String s) {
    return GalleryImage.DateFieldKind.fromId(s, defaultValue);
  }
}
