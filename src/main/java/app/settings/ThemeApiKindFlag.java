/*
 * Stores a ThemeApiKind as its code, decoded by fromCodeOrDefault with the default, which is also
 * the fallback read while the key is unset.
 */
package app.settings;

import il.co.eltevik.lupagroupa.theme.ThemeApiKind;

@SuppressWarnings("WeakerAccess")
public class ThemeApiKindFlag extends AppSettings.EnumFlag<ThemeApiKind> {
  public ThemeApiKindFlag(AppSettings settings, String key, ThemeApiKind defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public String serialize(ThemeApiKind v) {
    return v != null ? v.code : null;
  }

  @Override
  public ThemeApiKind deserialize(String s) {
    return ThemeApiKind.fromCodeOrDefault(s, defaultValue);
  }
}
