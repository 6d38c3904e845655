/*
 * Uses the same conversion as GalleryPickerFlowFlag. AppSettings builds one as
 * galleryGooglePhotosPickerFlow's remote and reads it through read(), so an unset key here decodes
 * "" with this flag's default. It has no remote or switch itself.
 */
package app.settings;

import il.co.eltevik.lupagroupa.gallery.UploadImagesFlow;

@SuppressWarnings("WeakerAccess")
public class GalleryPickerFlowRemoteFlag extends AppSettings.EnumFlag<UploadImagesFlow.FlowKind> {
  public GalleryPickerFlowRemoteFlag(AppSettings settings, String key, UploadImagesFlow.FlowKind defaultValue, UploadImagesFlow.FlowKind fallbackValue,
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
