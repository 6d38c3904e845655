package il.co.eltevik.lupagroupa.gallery;

import il.co.eltevik.lupagroupa.CropFileInfo;

import java.util.ArrayList;

/**
 * A screen that gets images back from the gallery and the crop screen: first the list picked in the
 * gallery, then each cropped image (or its removal).
 */
public interface CropResultListener {
    void onPendingListChanged(ArrayList<CropFileInfo> pendingList);

    /**
     * remove true drops the image; false takes over its edited crop.
     */
    void onCropResult(CropFileInfo info, boolean remove);
}
