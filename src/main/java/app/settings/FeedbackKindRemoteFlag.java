/*
 * Uses the same code conversion as FeedbackKindFlag. AppSettings uses it as feedbackKind's remote
 * and reads it with read(), so an unset key here decodes "" with this flag's default; this flag
 * has no remote of its own.
 */
package app.settings;

import il.co.eltevik.lupagroupa.FeedbackKind;

@SuppressWarnings("WeakerAccess")
public class FeedbackKindRemoteFlag extends AppSettings.EnumFlag<FeedbackKind> {
  public FeedbackKindRemoteFlag(AppSettings settings, String key, FeedbackKind defaultValue, FeedbackKind fallbackValue,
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
