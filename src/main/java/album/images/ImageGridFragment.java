/*
 * Shows one album's images in a three-column grid. Depending on the grid mode stored in its
 * arguments, a tap opens a preview, opens an image for flipping, or selects images for deletion.
 * putGridArguments must set the arguments before the fragment is shown, since most methods read
 * them. Each resume registers upload and refresh listeners and runs startAlbumRequest, which loads
 * the album, sorts the images and hands them to the adapter; each pause unregisters the listeners
 * and disposes the load and delete requests. The selection lives in selectedList, survives
 * recreation through saved state, drives the banner and the delete prompts, and is what
 * deleteSelectedImages sends.
 */
package album.images;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumImagesGridMode;
import il.co.eltevik.lupagroupa.album.Image;
import il.co.eltevik.lupagroupa.editor.FlipImageInfo;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.util.TextUtil;

import app.net.response.ProtocolResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import reactive.Single;

import image.ImageLoaderManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import recycler.BaseImageViewHolder;

public class ImageGridFragment extends BaseFragment implements ImageAdapter.ImageGridAdapterListener,
        MainActivity.UploadImageListener, MainActivity.RefreshListener {
    private static final String TAG = "ImageGridFragment";

    private static final String ARG_IMAGE_GRID_MODE = "ARG_IMAGE_GRID_MODE";
    private static final String ARG_IS_COVER = "ARG_IS_COVER";
    private static final String EVENT_TOKEN = "EVENT_TOKEN";
    private static final String ARG_ALBUM_NAME = "ARG_ALBUM_NAME";
    private static final String ARG_IMAGE_ID = "ARG_IMAGE_ID";
    private static final String ARG_SORT_BY_IMAGE_DATE = "ARG_SORT_BY_IMAGE_DATE";
    private static final String ARG_IMAGE_COUNT = "ARG_IMAGE_COUNT";
    private static final String ARG_LOCKED_LIST = "ARG_LOCKED_LIST";

    private static final String SAVE_SELECTED_LIST = "SAVE_SELECTED_LIST";

    public ImageAdapter adapter;
    /**
     * Ids of the images chosen for deletion. The list is non-null after onCreate and is saved
     * across recreation.
     */
    public ArrayList<String> selectedList;
    /**
     * Handle of the running album load, or null. doFinally clears it, so callers can test it to
     * avoid disturbing an active load.
     */
    public Disposable albumRequest;
    public Disposable deleteRequest;
    public ArrayList<Image> images = new ArrayList<>();
    public Album album;

    /**
     * Each run starts a load unless one is already running, then counts refreshCount down and
     * reschedules itself while the count is above zero. Starting from scheduleNextRefresh's value
     * of 2, the first run loads and the count goes from 2 to 1, so it reschedules; the second run
     * loads and the count goes from 1 to 0, so it stops. That gives two runs, each delayed by
     * 3000.
     */
    public final Runnable onNextRefresh = () -> {
        Loggy.debug(TAG, "mOnNextRefresh: cnt: " + this.refreshCount + " in.p: " + (albumRequest != null));
        if (albumRequest == null) {
            startAlbumRequest();
        }
        // Math.max keeps the count at zero if a run happens while refreshCount is already 0.
        this.refreshCount = Math.max(this.refreshCount - 1, 0);
        if (this.refreshCount > 0) {
            scheduleDelayedAction(this.onNextRefresh, 3000, "NextRefresh");
        }
    };
    public int refreshCount;

    @Override
    public boolean usesImageHeader() {
        return true;
    }

    private void cancelAlbumRequest() {
        if (albumRequest != null) {
            albumRequest.dispose();
            albumRequest = null;
        }
    }

    public final AlbumImagesGridMode getImageGridMode() {
        // putGridArguments stores the mode as an ordinal, and this reads it back by index. A
        // missing argument reads as 0, the first constant.
        return AlbumImagesGridMode.values()[getArguments().getInt(ARG_IMAGE_GRID_MODE)];
    }

    public final void startAlbumRequest() {
        Loggy.debug(TAG, "startAlbumRequest");
        // Any earlier load is disposed first, so only the newest response is applied.
        cancelAlbumRequest();
        // With an empty stored token no request is made and the screen is left as it is.
        if (getApp().getSettings().getToken().length() <= 0) {
            return;
        }
        setLoadingState(false);
        String eventToken = getArguments().getString(EVENT_TOKEN);
        boolean sortByImageDate = getArguments().getBoolean(ARG_SORT_BY_IMAGE_DATE);
        boolean showErrorDialog = getImageGridMode() == AlbumImagesGridMode.ADD;
        albumRequest = wrapRequest(false, ErrorUIType.UI, RequestType.GET_DATA,
                getApp().getProtocol().fetchAlbum(eventToken, sortByImageDate, false, false, null, false, false),
                response -> {
                    // Error code 104 closes this screen instead of showing an error; every other
                    // error goes to reportError.
                    if (response.getErrorCode() == 104) {
                        getScreenManager().popScreen();
                        return Single.empty();
                    }
                    reportError(ErrorUIType.UI, RequestType.GET_DATA, response, null, null);
                    return Single.empty();
                }, null)
                .doOnSuccess(httpResponse -> {
                    EventInfo p = httpResponse.getPayload();

                    Loggy.debug(TAG, "startAlbumRequest: img.cnt: " + p.getImageCount()
                            + ((p.getImageArray() != null ? p.getImageArray().size() : 0) != p.getImageCount() ? (" img.arr.len: " + ((p.getImageArray() != null ? p.getImageArray().size() : 0))) : "")
                            + " was.img.cnt: " + (images != null ? images.size() : 0));
                    // A missing image array is treated as empty, so the grid then shows no images.
                    ArrayList<AlbumImage> images = p.getImageArray() != null ? p.getImageArray() : new ArrayList<>();
                    album = new Album(p);
                    ArrayList<Image> list = new ArrayList<>();
                    for (AlbumImage i : images) {
                        list.add(new Image(i));
                    }
                    // Preview mode keeps the order the server sent; every other mode sorts by
                    // ascending unique id.
                    if ((getImageGridMode() != AlbumImagesGridMode.PREVIEW)) {
                        Collections.sort(list, new ImageOrderComparator(this));
                    }
                    AlbumImagesGridMode mode = getImageGridMode();
                    switch (mode) {
                        case DELETE_EXACT:
                        case DELETE_ATMOST:
                            // In delete modes minRequired is the image count minus the album
                            // maximum, and the banner hides only when minRequired is negative and
                            // nothing is selected. With 10 images and a maximum of 12, minRequired
                            // is -2, so an empty selection hides the banner. With 14 images and a
                            // maximum of 12, it is 2 and the banner shows.
                            int minRequired = (album.getImageCount() - album.getImageMax());
                            if (minRequired < 0 && selectedList.size() <= 0) {
                                setBannerVisible(false);
                            } else {
                                setBannerVisible(true);
                            }
                            break;
                        case ADD:
                            setBannerVisible(false);
                            break;
                        // Every mode other than delete and ADD gets the loaded album's name as
                        // toolbar title, replacing the one set in onViewReady.
                        default:
                            setToolbarTitle(album.getName());
                            break;
                    }
                    refreshOptionsMenu();
                    setImages(list);
                    // Scrolls to the image named in the arguments. If that id is null or not in
                    // the list, pos stays 0 and the grid scrolls to the top.
                    String scrollToImageId = getArguments().getString(ARG_IMAGE_ID);
                    int pos = 0;
                    for (Image i : list) {
                        if (i.getImageId().equals(scrollToImageId)) {
                            pos = list.indexOf(i);
                            break;
                        }
                    }
                    RecyclerView list2 = getView().findViewById(R.id.image_grid_recycler_view);
                    list2.scrollToPosition(pos);
                })
                .doFinally(() -> {
                    // Runs after success or error, so albumRequest is null again once this load
                    // ends, and a later refresh can start.
                    albumRequest = null;
                    hideLoader2();
                })
                .subscribe();
    }

    public final void deleteSelectedImages() {
        // A delete already in flight is disposed before a new one starts.
        cancelDeleteRequest();
        String eventToken = getArguments().getString(EVENT_TOKEN);
        deleteRequest = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().deleteImages(eventToken, selectedList, getApp().getSettings().apiUseImageDeleter.getValue()),
                httpResponse -> {
                    // Failures go to handleDeleteError, which picks the dialog by error code or
                    // message.
                    Loggy.verbose(TAG, "Error with deleting images");
                    handleDeleteError(httpResponse);
                    return Single.empty();
                }, null)
                .doOnSuccess(httpResponse -> {
                    // On success, each deleted id is evicted from the image cache under the loaded
                    // album's token, so album must hold a completed load. The screen manager is
                    // then told how many images were removed.
                    getApp().getAnalytics().trackBookPhotoDeleted(eventToken);
                    ImageLoaderManager cache = getApp().getImageCache();
                    final String albumToken = album.getEventToken();
                    for (String imageId : selectedList) {
                        cache.removeImage(albumToken, imageId);
                    }
                    getScreenManager().onImagesDeleted(this, selectedList.size());
                })
                .doFinally(() -> {
                    hideLoader2();
                    deleteRequest = null;
                })
                .subscribe();
    }

    public final void cancelDeleteRequest() {
        if (deleteRequest != null) {
            deleteRequest.dispose();
            deleteRequest = null;
        }
    }

    /**
     * The same list serves onImageClick's lookup in ADD mode and the adapter's display.
     */
    public final void setImages(ArrayList<Image> images) {
        this.images = images;
        adapter.setImages(images);
    }

    /**
     * Must run before the fragment is shown. The mode is stored as its ordinal; lockedList and the
     * cover flag are read back when onViewCreated builds the adapter; imageCount caps the
     * selection and selects the delete prompt.
     */
    public void putGridArguments(AlbumImagesGridMode imageGridModeR, String eventToken, String albumName, String scrollToImageId, boolean sortByImageDate, ArrayList<String> lockedList, int imageCount, boolean userIsAlbumCoverAlt) {
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_GRID_MODE, imageGridModeR.ordinal());
        args.putBoolean(ARG_IS_COVER, userIsAlbumCoverAlt);
        args.putString(EVENT_TOKEN, eventToken);
        args.putString(ARG_ALBUM_NAME, albumName);
        args.putString(ARG_IMAGE_ID, scrollToImageId);
        args.putBoolean(ARG_SORT_BY_IMAGE_DATE, sortByImageDate);
        args.putInt(ARG_IMAGE_COUNT, imageCount);
        args.putSerializable(ARG_LOCKED_LIST, lockedList);
        setArguments(args);
    }

    public final void handleDeleteError(ProtocolResponse httpResponse) {
        // Error code 80 shows the in-use dialog. When a loaded album belongs to someone else, the
        // dialog names its owner; otherwise it shows a try-again-later text. The production error
        // message and all other errors each get their own handling.
        if (httpResponse.getErrorCode() == 80) {
            if (album != null && !album.isAlbumOwner()) {
                showDialogWithTitle(getString(R.string.trashcan_in_use_gallery_text, TextUtil.withDirectionMark(album.getOwnerName())),
                        getString(R.string.trashcan_in_use_title), getString(R.string.ok));
            } else {
                showDialogWithTitle(getString(R.string.try_again_later), getString(R.string.trashcan_in_use_title), getString(R.string.ok));
            }
        } else if (TextUtils.equals(httpResponse.getErrorMessage(), "ERROR_ALBUM_IN_PRODUCTION")) {
            getMainActivity().showProductionError();
        } else {
            showGenericError();
        }
    }

    @Override
    public void onRefresh() {
        startAlbumRequest();
    }

    @Override
    public String getHeaderTitle() {
        return null;
    }

    @Override
    public void onViewReady() {
        Bundle args = getArguments();
        AlbumImagesGridMode gridMode = getImageGridMode();
        // Sets a provisional toolbar title from the mode alone, before any album data exists.
        switch (gridMode) {
            case DELETE_EXACT:
            case DELETE_ATMOST:
                setToolbarTitle(getString(R.string.my_albums_album_page_grid_title_delete));
                break;
            case ADD:
                setToolbarTitle(getString(R.string.my_albums_album_page_grid_title_add));
                break;
            case PREVIEW:
                setToolbarTitle(args.getString(ARG_ALBUM_NAME));
                break;
            default:
                setToolbarTitle("");
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the selection after recreation; the fallback below guarantees that every later
        // use finds a non-null list.
        if (savedInstanceState != null) {
            selectedList = (ArrayList<String>) savedInstanceState.getSerializable(SAVE_SELECTED_LIST);
        }
        if (selectedList == null) {
            selectedList = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.fragment_grid_images, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            RecyclerView list = view.findViewById(R.id.image_grid_recycler_view);
            list.setAdapter(null);
        }
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Loggy.verbose(TAG, "onPause");
        // Undoes onResume: the listeners are removed and both requests are disposed, so upload and
        // refresh notices and pending responses are not handled while paused.
        getMainActivity().removeImageListener(this);
        getMainActivity().removeRefreshListener(this);
        cancelAlbumRequest();
        cancelDeleteRequest();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        getMainActivity().addImageListener(this);
        getMainActivity().addRefreshListener(this);

        AlbumImagesGridMode gridMode = getImageGridMode();
        switch (gridMode) {
            case DELETE_EXACT:
            case DELETE_ATMOST:
                getApp().getAnalytics().trackScreen("Album Images Delete");
                break;
            case ADD:
                getApp().getAnalytics().trackScreen("Album Images Add");
                break;
            default:
                getApp().getAnalytics().trackScreen("Album Images Grid");
                break;
        }

        // Reloads on every resume, so the grid reflects changes made while the fragment was
        // paused.
        startAlbumRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_SELECTED_LIST, selectedList);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        ImageGridFragment self = this;
        final String token = getEventToken();
        final Bundle args = getArguments();
        ArrayList<String> lockedList = (ArrayList<String>) args.getSerializable(ARG_LOCKED_LIST);
        boolean isCover = args.getBoolean(ARG_IS_COVER);
        // Checkboxes appear only in the two delete modes.
        boolean checkboxEnabled = (getImageGridMode() == AlbumImagesGridMode.DELETE_EXACT || (getImageGridMode() == AlbumImagesGridMode.DELETE_ATMOST));
        adapter = new ImageAdapter(token, checkboxEnabled, isCover, getApp().getImageLoaderManager(), lockedList, self);
        RecyclerView list = view.findViewById(R.id.image_grid_recycler_view);
        // The grid has three columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
    }

    @Override
    public void onImageClick(ImageGridViewHolder viewHolder, final String imageId) {
        // In delete modes a tap toggles selection, but a new image can be added only while fewer
        // than imageCount are selected; deselecting is always allowed. With imageCount 3 and three
        // images chosen, a tap on an unchosen image does nothing, while a tap on a chosen one
        // removes it. ADD mode opens the matching image for flipping, and every other mode opens a
        // preview.
        if (getImageGridMode() == AlbumImagesGridMode.DELETE_ATMOST || getImageGridMode() == AlbumImagesGridMode.DELETE_EXACT) {
            final int imageCount = getArguments().getInt(ARG_IMAGE_COUNT);
            boolean canFlip = selectedList.size() < imageCount;
            final boolean wasSelected = viewHolder.isSelected();
            if (canFlip || wasSelected) {
                viewHolder.setSelected(!wasSelected);
                // The list is toggled by whether it holds the id, separately from the holder's own
                // flag.
                if (selectedList.contains(imageId)) {
                    selectedList.remove(imageId);
                } else {
                    selectedList.add(imageId);
                }
                // The banner stays visible while anything is selected.
                setBannerVisible(selectedList.size() > 0);
            }
        } else if (getImageGridMode() == AlbumImagesGridMode.ADD) {
            for (Image image : images) {
                if (image.getImageId().equals(imageId)) {
                    getScreenManager().openFlipImage(this, new FlipImageInfo(image));
                    break;
                }
            }
        } else {
            getScreenManager().openImagePreview(this, imageId);
        }
    }

    @Override
    public boolean canOpen(String imageId) {
        // True only for ids that are currently in the selection.
        return (selectedList.contains(imageId));
    }

    @Override
    public void onBannerShown() {
        // The banner text is the plural form for the current selection count.
        setBannerText(getResources().getQuantityString(R.plurals.grid_image_selected, selectedList.size(), selectedList.size()));
    }

    @Override
    public void onActionClick() {
        // DELETE_ATMOST with a positive imageCount always asks for confirmation. Otherwise,
        // deletion is offered once at least imageCount images are selected. With imageCount 5 and
        // 3 selected, remaining is 2 and the prompt asks for two more; cancel in any prompt leaves
        // the screen.
        int imageCount = getArguments().getInt(ARG_IMAGE_COUNT);
        if (getImageGridMode() == AlbumImagesGridMode.DELETE_ATMOST && imageCount > 0) {
            showDialogWithTwoButtons(getString(R.string.image_grid_album_images_delete_atleast_prompt),
                    getString(R.string.advanced_alerts_upload_picks_delete_ok),
                    getString(R.string.advanced_alerts_upload_picks_delete_cancel_and_dont_show), () -> {
                        deleteSelectedImages();
                    }, () -> {
                        goBack();
                    });
        } else if (selectedList.size() >= imageCount) {
            showDialogWithTwoButtons(getString(R.string.image_grid_album_images_delete_exact_prompt),
                    getString(R.string.advanced_alerts_upload_picks_delete_ok),
                    getString(R.string.advanced_alerts_upload_picks_delete_cancel_and_dont_show),
                    () -> {
                        deleteSelectedImages();
                    }, () -> {
                        goBack();
                    });
        } else {
            int remaining = imageCount - selectedList.size();
            String title = getResources().getQuantityString(R.plurals.image_grid_album_images_delete_more_prompt, remaining, remaining);
            showDialogWithTwoButtons(title, getString(R.string.select_exactly_album_cover_continue),
                    getString(R.string.advanced_alerts_upload_picks_delete_cancel_and_dont_show),
                    () -> {
                    }, () -> {
                        goBack();
                    });
        }
    }

    public final void goBack() {
        getScreenManager().popScreen();
    }

    @Override
    public void onBannerDismiss() {
        // Clearing the list alone would leave bound cells drawn as selected, so the visible
        // holders are reset too.
        super.onBannerDismiss();
        selectedList.clear();
        updateVisibleViews();
    }

    public final void updateVisibleViews() {
        // Walks the adapter's bound holders through their weak references and marks each live one
        // unselected. Cleared references and a missing view, list or adapter are skipped.
        final View view = getView();
        if (view != null) {
            RecyclerView rv = view.findViewById(R.id.image_grid_recycler_view);
            if (rv != null) {
                RecyclerView.Adapter adapter = rv.getAdapter();
                if (adapter != null) {
                    ImageAdapter imgAdapter = (ImageAdapter) adapter;
                    SparseArray<WeakReference<ImageGridViewHolder>> items = imgAdapter.getBoundViewHolders();
                    for (int i = 0; i < items.size(); i++) {
                        WeakReference<ImageGridViewHolder> holderRef = items.valueAt(i);
                        if (holderRef != null) {
                            BaseImageViewHolder holder = holderRef.get();
                            if (holder != null && holder instanceof ImageGridViewHolder) {
                                ((ImageGridViewHolder) holder).setSelected(false);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onImageUploaded(String albumId, AlbumImage image) {
        // Only uploads to this fragment's album matter. A load starts unless one is already
        // running, and when the extra-refresh setting is on, two delayed refresh runs follow.
        if (albumId.equals(getArguments().getString(EVENT_TOKEN))) {
            if (albumRequest == null) {
                startAlbumRequest();
            }
            if (getApp().getSettings().imageListExtraRefresh.getValue()) {
                scheduleNextRefresh();
            }
        }
    }

    private void scheduleNextRefresh() {
        Loggy.debug(TAG, "scheduleNextRefresh");
        // Cancelling first restarts the countdown on a repeat upload, rather than stacking a
        // second chain of runs.
        cancelDelayedAction(onNextRefresh);
        refreshCount = 2;
        scheduleDelayedAction(onNextRefresh, 3000, "NextRefresh");
    }
}
