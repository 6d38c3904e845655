/*
 * Web screen that shows a picker page at a URI passed in the fragment arguments, with an
 * instruction dialog that appears once. It has no session or refresh logic. It only loads the
 * page, sets the toolbar title and saves whether the hint was shown.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.os.Bundle;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.BaseWebFragment;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.text.TextFormat;

public class GalleryPickerWebFragment extends BaseWebFragment {

    public String pickerUri;
    public boolean hintShown;

    public GalleryPickerWebFragment() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.google_picker_web_fragment;
    }

    @Override
    public String getUrl() {
        return pickerUri;
    }

    @Override
    public int getContainerId() {
        return R.id.picker_container_id;
    }

    @Override
    public void onPageLoaded() {
        if (!hintShown) {
            hintShown = true;
            showDialog(TextFormat.applyBoldMarkers(getString(R.string.google_gallery_selection)), null, null, 0,
                    getString(R.string.lbl_ok), null, null, null, null, false);
        }
    }

    /**
     * onCreate reads ARG_PICKER_URI back, so this must be called before the fragment is created.
     */
    public void setArgumentsUri(String pickerUri) {
        Bundle args = new Bundle();
        args.putString("ARG_PICKER_URI", pickerUri);
        super.setArguments(args);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(R.string.google_picker_title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickerUri = getArguments().getString("ARG_PICKER_URI");
        // Restored so that onPageLoaded does not show the hint dialog again after recreation.
        hintShown = savedInstanceState != null && savedInstanceState.getBoolean("SAVE_HINT_SHOWN");
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Gallery Google Picker Web");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SAVE_HINT_SHOWN", hintShown);
    }
}
