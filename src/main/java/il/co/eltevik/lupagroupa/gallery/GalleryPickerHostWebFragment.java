/*
 * Web screen that hosts a picker session's page and waits for the user to confirm a selection
 * before uploading. The gallery parameters and the session, serialized as JSON, come in as
 * fragment arguments and are read back in onCreate. selectionConfirmed and hintShown survive
 * recreation through the saved state. Pressing next does one of three things: it starts the upload
 * flow, it ignores the press while a refresh runs, or it starts a refresh of the session. When
 * that refresh reports media items set, it confirms the selection and calls onNextClick again.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import il.co.eltevik.lupagroupa.BaseWebFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.text.TextFormat;

import photos.network.PickingSession;

public class GalleryPickerHostWebFragment extends BaseWebFragment {

    public GalleryParameters galleryParameters;
    public PickingSession pickerSession;
    /**
     * Set to true only when a refresh reports media items set. Once true, next goes straight to
     * the upload flow.
     */
    public boolean selectionConfirmed;
    /**
     * Non-null while a session refresh runs. Both refresh callbacks and cancelRefreshing set it
     * back to null.
     */
    public Disposable refreshSubscription;
    public boolean hintShown;

    public GalleryPickerHostWebFragment() {
    }

    @Override
    public int getLayoutResId() {
        return R.layout.google_picker_web_fragment;
    }

    @Override
    public String getUrl() {
        // pickerSession is only set in onCreate, so this is valid only after that.
        return pickerSession.getPickerUri();
    }

    @Override
    public int getContainerId() {
        return R.id.picker_container_id;
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onNextClick() {
        Loggy.debug("GPPickerHostWebFragment", "onNextButtonClick:");
        // Checked in order: a confirmed selection starts the upload, a running refresh makes the
        // press a no-op, and otherwise a refresh starts whose success path calls back here.
        if (selectionConfirmed) {
            new UploadImagesFlow(this, galleryParameters, UploadImagesFlow.Mode.SELECTED, pickerSession, null, false).start();
        } else if (refreshSubscription != null) {
            Loggy.debug("GPPickerHostWebFragment", "onNextButtonClick: refreshing is in progress");
        } else {
            startRefreshingSession();
        }
    }

    @Override
    public void onNextDisabledClick() {
        Loggy.debug("GPPickerHostWebFragment", "onNextButtonDisabledClick:");
    }

    @Override
    public void onPageLoaded() {
        // hintShown is saved in onSaveInstanceState, which keeps the instruction dialog to a
        // single showing, even across recreation.
        if (!hintShown) {
            hintShown = true;
            showDialog(TextFormat.applyBoldMarkers(getString(R.string.finish_gallery_selection)), null, null, 0,
                    getString(R.string.lbl_ok), null, null, null, null, false);
        }
    }

    /**
     * Only rebuilds the options menu, so the menu reflects the new refresh state after a refresh
     * starts to end.
     */
    public final void onSessionReady() {
        refreshOptionsMenu();
    }

    public final void onDoneClicked() {
        // The screen closes only when GPPickerHostFragment.canStartUpload allows it for these
        // parameters.
        if (GPPickerHostFragment.canStartUpload(getMainActivity(), galleryParameters)) {
            getScreenManager().closeScreen();
        }
    }

    /**
     * Must be called before the fragment is created, because onCreate reads both ARG_ keys back.
     * The event token is added only when album parameters exist.
     */
    public void setArgumentsWithSession(GalleryParameters galleryParameters, PickingSession pickerSession) {
        Bundle args = new Bundle();
        args.putSerializable("ARG_GALLERY_PARAMETERS", galleryParameters);
        AlbumParameters albumParameters = galleryParameters.getAlbumParameters();
        if (albumParameters != null) {
            args.putString("EVENT_TOKEN", albumParameters.getEventToken());
        }
        args.putString("ARG_SESSION", PickingSession.toJson(pickerSession));
        super.setArguments(args);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(R.string.google_picker_title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are not null-checked, so setArgumentsWithSession must have been called.
        galleryParameters = (GalleryParameters) getArguments().getSerializable("ARG_GALLERY_PARAMETERS");
        pickerSession = PickingSession.fromJson(getArguments().getString("ARG_SESSION"));
        // On a fresh start both flags default to false.
        selectionConfirmed = savedInstanceState != null && savedInstanceState.getBoolean("SAVE_SELECTED");
        hintShown = savedInstanceState != null && savedInstanceState.getBoolean("SAVE_HINT_SHOWN");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_gallery_picker_selected_done) {
            onDoneClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Disposing here means a refresh result is never applied while the screen is paused;
        // pressing next starts a new one.
        cancelRefreshing();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem doneItem = menu.findItem(R.id.menu_gallery_picker_selected_done);
        if (doneItem != null) {
            doneItem.setVisible(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Gallery Google Picker Host Web");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SAVE_SELECTED", selectionConfirmed);
        outState.putBoolean("SAVE_HINT_SHOWN", hintShown);
    }

    @Override
    public void onMenuItemEnabled(MenuItem item) {
        // Disabled only while a refresh runs and the selection is still unconfirmed.
        item.setEnabled(selectionConfirmed || refreshSubscription == null);
    }

    public final void startRefreshingSession() {
        Loggy.debug("GPPickerHostWebFragment", "startRefreshingSession: ");
        // Dropping any earlier refresh first keeps at most one subscription live.
        cancelRefreshing();
        showLoader2();
        // Results are moved to the main thread because the callbacks touch the loader, the menu
        // and fields that the UI callbacks also read.
        refreshSubscription = GPPickerHostFragment.refreshSession(
                        getMainActivity(), pickerSession.getId(), true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        session -> {
                            Loggy.debug("GPPickerHostWebFragment", "startRefreshingSession: sess: " + session);
                            refreshSubscription = null;
                            hideLoader2();
                            // With media items set, the nested onNextClick sees selectionConfirmed
                            // as true and starts the upload flow. Otherwise the user stays on the
                            // page to finish choosing.
                            if (session.isMediaItemsSet()) {
                                Loggy.debug("GPPickerHostWebFragment", "startRefreshingSession: selected");
                                selectionConfirmed = true;
                                onSessionReady();
                                onNextClick();
                            } else {
                                onSessionReady();
                            }
                        },
                        error -> {
                            Loggy.debugThrowable("GPPickerHostWebFragment", "startRefreshingSession: failed", error);
                            refreshSubscription = null;
                            hideLoader2();
                            // A failure shows a toast and leaves selectionConfirmed unchanged, so
                            // pressing next retries the refresh.
                            reportError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, error);
                            onSessionReady();
                        });
    }

    public final void cancelRefreshing() {
        if (refreshSubscription != null) {
            Disposable sub = refreshSubscription;
            // The field is cleared before dispose, so the menu rebuild in onSessionReady already
            // sees no refresh running.
            refreshSubscription = null;
            sub.dispose();
            hideLoader2();
            onSessionReady();
        }
    }

}
