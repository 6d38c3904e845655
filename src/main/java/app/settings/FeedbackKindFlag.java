/*
 * Stores a FeedbackKind as its code and decodes it with fromCodeOrDefault and the default. With a
 * remote and a switch, an unset key reads the remote's decoded code while the switch resolves
 * true, else fallbackValue.
 */
package app.settings;

import il.co.eltevik.lupagroupa.FeedbackKind;

@SuppressWarnings("WeakerAccess")
public class FeedbackKindFlag extends AppSettings.EnumFlag<FeedbackKind> {
  public FeedbackKindFlag(AppSettings settings, String key, FeedbackKind defaultValue, FeedbackKind fallbackValue,
      AppSettings.EnumFlag<FeedbackKind> remoteFlag, AppSettings.BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
    settings.super(key, defaultValue, fallbackValue, remoteFlag, switchFlag, reportable, debugOnly);
  }

  @Override
  public String serialize(FeedbackKind v) {
    return v != null ? v.code : null;
  }

  @Override
  public FeedbackKind deserialize(String s) {
    return FeedbackKind.fromCodeOrDefault(s, defaultValue);
  }
}
