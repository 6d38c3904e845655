/*
 * Stores a CropImageGrid.BleedGuideMode setting as its id string and reads it back through
 * BleedGuideMode.fromId with this flag's default. It has no remote, so an unset key reads the
 * fallback, which equals the default.
 */
package app.settings;

import il.co.eltevik.view.CropImageGrid;

@SuppressWarnings("WeakerAccess")
public class BleedGuideModeFlag extends AppSettings.EnumFlag<CropImageGrid.BleedGuideMode> {

  public BleedGuideModeFlag(AppSettings settings, String key, CropImageGrid.BleedGuideMode defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public String serialize(CropImageGrid.BleedGuideMode v) {
    return v != null ? v.id : null;
  }

  @Override
  public CropImageGrid.BleedGuideMode deserialize(String s) {
    return CropImageGrid.BleedGuideMode.fromId(s, defaultValue);
  }
}
