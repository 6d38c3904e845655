/*
 * An int setting whose sanitize maps any stored value of 0 or below to the default: with 85, a
 * stored -1 reads 85.
 */
package app.settings;

@SuppressWarnings("WeakerAccess")
public class JpegQualityFlag extends AppSettings.IntFlag {
  public JpegQualityFlag(AppSettings settings, String key, int defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public int sanitize(int v) {
    return v > 0 ? v : defaultValue;
  }
}
