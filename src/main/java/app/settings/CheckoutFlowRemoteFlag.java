/*
 * Uses the same code conversion as CheckoutFlowFlag. AppSettings builds one of these as
 * checkoutFlow's remote and reads it there with read(), so an unset key here decodes "" with this
 * flag's default. This flag is built with no remote or switch of its own.
 */
package app.settings;

import il.co.eltevik.lupagroupa.FlowGoBasket;

@SuppressWarnings("WeakerAccess")
public class CheckoutFlowRemoteFlag extends AppSettings.EnumFlag<FlowGoBasket.FlowKind> {
  public CheckoutFlowRemoteFlag(AppSettings settings, String key, FlowGoBasket.FlowKind defaultValue, FlowGoBasket.FlowKind fallbackValue,
      AppSettings.EnumFlag<FlowGoBasket.FlowKind> remoteFlag, AppSettings.BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
    settings.super(key, defaultValue, fallbackValue, remoteFlag, switchFlag, reportable, debugOnly);
  }

  @Override
  public String serialize(FlowGoBasket.FlowKind v) {
    return v != null ? v.code : null;
  }

  @Override
  public FlowGoBasket.FlowKind deserialize(String s) {
    return FlowGoBasket.FlowKind.fromCode(s, defaultValue);
  }
}
