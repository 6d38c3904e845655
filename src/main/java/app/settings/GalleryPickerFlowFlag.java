/*
 * Stores an UploadImagesFlow.FlowKind as its code and decodes it with fromCodeOrDefault and the
 * default. While its key is unset, getValue returns the remote's decoded code if the switch
 * resolves true, otherwise fallbackValue; write(null) removes the key.
 */
package app.settings;

import il.co.eltevik.lupagroupa.gallery.UploadImagesFlow;

@SuppressWarnings("WeakerAccess")
public class GalleryPickerFlowFlag extends AppSettings.EnumFlag<UploadImagesFlow.FlowKind> {
  public GalleryPickerFlowFlag(AppSettings settings, String key, UploadImagesFlow.FlowKind defaultValue, UploadImagesFlow.FlowKind fallbackValue,
      AppSettings.EnumFlag<UploadImagesFlow.FlowKind> remoteFlag, AppSettings.BooleanFlag switchFlag, boolean reportable, boolean debugOnly) {
    settings.super(key, defaultValue, fallbackValue, remoteFlag, switchFlag, reportable, debugOnly);
  }

  @Override
  public UploadImagesFlow.FlowKind deserialize(String s) {
    return UploadImagesFlow.FlowKind.fromCodeOrDefault(s, defaultValue);
  }

  @Override
  public String serialize(UploadImagesFlow.FlowKind v) {
    return v != null ? v.code : null;
  }
}
