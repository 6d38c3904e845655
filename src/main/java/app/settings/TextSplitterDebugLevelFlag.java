/*
 * An int setting that keeps zero and positive values and maps negatives to the default: with 1, a
 * stored -2 reads 1 and a stored 0 reads 0.
 */
package app.settings;

@SuppressWarnings("WeakerAccess")
public class TextSplitterDebugLevelFlag extends AppSettings.IntFlag {
  public TextSplitterDebugLevelFlag(AppSettings settings, String key, int defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public int sanitize(int v) {
    return v >= 0 ? v : defaultValue;
  }
}
