/*
 * Stores a FlowGoBasket.FlowKind as its code and decodes it with FlowKind.fromCode and the flag's
 * default. It takes a remote flag and a switch, so while its key is unset, getValue returns the
 * remote's decoded code when the switch resolves true, else fallbackValue.
 */
package app.settings;

import il.co.eltevik.lupagroupa.FlowGoBasket;

@SuppressWarnings("WeakerAccess")
public class CheckoutFlowFlag extends AppSettings.EnumFlag<FlowGoBasket.FlowKind> {
  public CheckoutFlowFlag(AppSettings settings, String key, FlowGoBasket.FlowKind defaultValue, FlowGoBasket.FlowKind fallbackValue,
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
