/*
 * Stores a ServerId as its info.code and decodes it with ServerId.fromCode and the default. With
 * no remote, an unset key reads fallbackValue; for serverId that is PUBLIC, while a stored code is
 * decoded with TEST as the default.
 */
package app.settings;

import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

@SuppressWarnings("WeakerAccess")
public class ServerIdFlag extends AppSettings.EnumFlag<LupaGroupaProtocol.ServerId> {
  public ServerIdFlag(AppSettings settings, String key, LupaGroupaProtocol.ServerId defaultValue, LupaGroupaProtocol.ServerId fallbackValue, boolean reportable) {
    settings.super(key, defaultValue, fallbackValue, reportable);
  }

  @Override
  public String serialize(LupaGroupaProtocol.ServerId v) {
    return v != null ? v.info.code : null;
  }

  @Override
  public LupaGroupaProtocol.ServerId deserialize(String s) {
    return LupaGroupaProtocol.ServerId.fromCode(s, defaultValue);
  }
}
