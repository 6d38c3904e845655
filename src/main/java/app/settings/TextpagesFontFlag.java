/*
 * Stores a LupaFont as its code, decoded by fromCodeOrDefault with the default, which is also the
 * fallback read while the key is unset.
 */
package app.settings;

import il.co.eltevik.lupagroupa.LupaFont;

@SuppressWarnings("WeakerAccess")
public class TextpagesFontFlag extends AppSettings.EnumFlag<LupaFont> {
  public TextpagesFontFlag(AppSettings settings, String key, LupaFont defaultValue) {
    settings.super(key, defaultValue);
  }

  @Override
  public String serialize(LupaFont v) {
    return v != null ? v.code : null;
  }

  @Override
  public LupaFont deserialize(String s) {
    return LupaFont.fromCodeOrDefault(s, defaultValue);
  }
}
