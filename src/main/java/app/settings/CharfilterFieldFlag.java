/*
 * Stores a CharFilterPool.Kind setting as its code and decodes it with fromCodeOrDefault and this
 * flag's default. Without remote or switch, an unset key reads fallbackValue, and write(null)
 * removes the key.
 */
package app.settings;

import il.co.eltevik.lupagroupa.CharFilterPool;

@SuppressWarnings("WeakerAccess")
public class CharfilterFieldFlag extends AppSettings.EnumFlag<CharFilterPool.Kind> {
  public CharfilterFieldFlag(AppSettings settings, String key, CharFilterPool.Kind defaultValue, CharFilterPool.Kind fallbackValue, boolean reportable) {
    settings.super(key, defaultValue, fallbackValue, reportable);
  }

  @Override
  public String serialize(CharFilterPool.Kind v) {
    return v != null ? v.code : null;
  }

  @Override
  public CharFilterPool.Kind deserialize(String s) {
    return CharFilterPool.Kind.fromCodeOrDefault(s, defaultValue);
  }
}
