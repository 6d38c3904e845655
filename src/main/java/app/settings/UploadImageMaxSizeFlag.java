/*
 * An int setting that maps stored values of 0 or below to the default; with default 0, a stored -5
 * reads 0 and 1600 reads 1600.
 */
package app.settings;

@SuppressWarnings("WeakerAccess")
public class UploadImageMaxSizeFlag extends AppSettings.IntFlag {
  public UploadImageMaxSizeFlag(AppSettings settings, String key, int defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public int sanitize(int v) {
    return v > 0 ? v : defaultValue;
  }
}
