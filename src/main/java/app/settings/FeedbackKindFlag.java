package app.settings;

import il.co.eltevik.lupagroupa.Feedback$Kind;

/**
 * The local feedback kind. resolveDefault returns the decoded "#remote" value while the switch
 * resolves true, and fallbackValue otherwise.
 */
@SuppressWarnings("WeakerAccess")
public class FeedbackKindFlag extends AppSettings.EnumFlag<Feedback$Kind> {
  public FeedbackKindFlag(AppSettings settings, String key, Feedback$Kind defaultValue, Feedback$Kind fallbackValue,
      AppSettings.EnumFlag<Feedback$Kind> remoteFlag, AppSettings.BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
    settings.super(key, defaultValue, fallbackValue, remoteFlag, switchFlag, reportable, debugOnly);
  }

  @Override
  public String serialize(Feedback$Kind v) {
    return v != null ? v.code : null;
  }

  @Override
  public Feedback$Kind deserialize(String s) {
    return Feedback$Kind.fromCodeOrDefault(s, defaultValue);
  }
}
