/*
 * Stores a FlowAlbumEdit.Uglification as its id and decodes it with fromId and the default. With
 * no remote, an unset key reads the fallback, which equals the default.
 */
package app.settings;

import il.co.eltevik.lupagroupa.FlowAlbumEdit;

@SuppressWarnings("WeakerAccess")
public class EditorSaveUglyFlag extends AppSettings.EnumFlag<FlowAlbumEdit.Uglification> {
  public EditorSaveUglyFlag(AppSettings settings, String key, FlowAlbumEdit.Uglification defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public String serialize(FlowAlbumEdit.Uglification v) {
    return v != null ? v.id : null;
  }

  @Override
  public FlowAlbumEdit.Uglification deserialize(String s) {
    return FlowAlbumEdit.Uglification.fromId(s, defaultValue);
  }
}
