package app.settings;

import il.co.eltevik.lupagroupa.Feedback$Kind;

/**
 * Holds feedbackKind's "#remote" value. It is built with a null remote and switch, so its own
 * resolveDefault is just fallbackValue.
 */
@SuppressWarnings("WeakerAccess")
public class FeedbackKindRemoteFlag extends AppSettings.EnumFlag<Feedback$Kind> {
  public FeedbackKindRemoteFlag(AppSettings settings, String key, Feedback$Kind defaultValue, Feedback$Kind fallbackValue,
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
