/*
 * Shows the files chosen for upload as a grid in one of three modes (album photos, tiles, or a
 * multi-month calendar) and drives each of them to upload or save. The shared list cropFiles holds
 * the items. Each tile bound by the adapter asks for its image through queueImageLoad. The image
 * is downloaded in addImageToLoadQueue, then addImageToCropQueue runs face detection to build its
 * crop data and, for visible tiles, a preview bitmap. The number of running tasks is capped by
 * maxProcesses, and ids that find no free slot wait in priorityLoadQueue. The list is written as
 * JSON to a cache file on pause and read back after a state restore, and results from child
 * screens are held in the pending fields until the list is ready. Next branches by mode; album and
 * calendar items from Google Photos first get a fresh auth token and fresh URLs in batches before
 * the final save.
 */
package il.co.eltevik.lupagroupa.gallery;

import com.google.gson.annotations.SerializedName;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import app.calendar2.CalendarStorage;

import app.settings.LowMemoryListener;
import app.settings.ProcessLimits;

import app.image.FaceDetectionUtility;
import app.image.LoadedImage;
import app.image.Size2;

import media.cache.FileManager;

import il.co.eltevik.google_photo.GPImage;
import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.image.LupaFace;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.ScreenManager;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.lupagroupa.analytics.TileDeleteSource;
import il.co.eltevik.lupagroupa.tiles.TileImageUploadData;
import il.co.eltevik.lupagroupa.tiles.TilesParameters;
import il.co.eltevik.protocol.groupa.service.UploadImageData;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import recycler.BaseImageViewHolder;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Scheduler;

/**
 * Acts as the adapter's listener, the screen manager's action and view listener, and the crop
 * editor's result listener, so those parts call back into the public fields and methods below.
 * Most callbacks that change the list or the views first move back with
 * observeOn(AndroidSchedulers.mainThread()).
 */
public class UploadSummaryFragment extends BaseFragment
        implements ScreenManager.ActionListener, GalleryAdapter2.Listener, ScreenManager.ViewListener, CropResultListener {
    private static final String TAG = "UploadSummary";

    /**
     * Keys for the saved-state bundle (cache file id, dialog flag, full-view flag).
     * ARG_GALLERY_PARAMETERS is the argument key written in initGallery and read back wherever the
     * mode-specific parameters are needed.
     */
    private static final String SAVE_CACHE_ITEM_ID = "SAVE_CACHE_ITEM_ID";
    private static final String SAVE_REVIEW_ALL_PHOTOS_DIALOG_SHOWN = "SAVE_REVIEW_ALL_PHOTOS_DIALOG_SHOWN";
    private static final String TILES_FULL_VIEW = "TILES_FULL_VIEW";
    private static final String ARG_GALLERY_PARAMETERS = "ARG_GALLERY_PARAMETERS";

    /**
     * Single-thread scheduler for reading and writing the cache file.
     */
    public Scheduler scheduler;

    /**
     * Target size handed to every new CropImageData. It is set per mode in onViewCreated, so it is
     * null until the view exists.
     */
    public Size2 thumbnailSize;
    /**
     * Taken from the first onTileChanged call that carries a size, and not replaced afterwards;
     * used as the bitmap size for visible tile previews.
     */
    public Size2 previewSize;

    /**
     * The working list. initGallery fills it newest-first for tiles and album mode. onCreate sorts
     * multi-month lists by month index and adds placeholders. After a restore it is replaced by
     * the list read from the cache file.
     */
    public ArrayList<CropFileInfo> cropFiles;
    /**
     * Set to true in onTileChanged once the last position has been bound, and only ever set to
     * true. Next stays disabled until then, so the user must have scrolled to the end.
     */
    public boolean allLoaded;

    /**
     * Saved in the bundle so the review dialog appears once per screen, across recreation.
     */
    public boolean reviewAllDialogShown;

    public GalleryAdapter2 adapter;
    /**
     * Ids of bound tiles that found no free loader slot. loadNextImageIfNeeded takes them before
     * scanning the whole list. queueImageLoad adds an id without checking, so the same id can be
     * queued more than once.
     */
    public LinkedList<String> priorityLoadQueue;
    /**
     * Pending cache read; it is disposed and replaced if a new load starts.
     */
    public Disposable loadSubscription;
    public Disposable saveSubscription;
    /**
     * Non-null while a token refresh is in flight. onMenuItemEnabled keeps Next disabled while it
     * is set, and refreshAuthToken ignores new calls during that time.
     */
    public Disposable refreshSubscription;
    /**
     * Non-null while a batch of Google Photos URLs is being fetched. Next is disabled until it
     * clears.
     */
    public Disposable gpUpdateSubscription;
    /**
     * Download task per file id. Together with imageCreateTasks it is counted against maxProcesses
     * in hasFreeLoaderSlot.
     */
    public HashMap<String, Disposable> imageLoaderTasks;
    /**
     * Face-detection or preview task per file id, started when that id's download finishes.
     */
    public HashMap<String, Disposable> imageCreateTasks;

    /**
     * Computed once in onCreate from free memory. It caps the number of concurrent image tasks and
     * sets the cropExecutor pool size.
     */
    public int maxProcesses;
    public FileManager cache;
    /**
     * A random UUID on a fresh start, or the value restored from the bundle. It names the cache
     * file, so a restored instance finds the file written by the one before it.
     */
    public String cacheItemId;

    public GalleryMode mode;

    /**
     * Created with maxProcesses threads in onViewCreated and shut down in onDestroyView, so each
     * view lifetime gets its own pool.
     */
    public ExecutorService cropExecutor;

    /**
     * Set only between a network error and the next low-memory signal, and removed in
     * onDestroyView.
     */
    public LowMemoryListener lowMemoryListener;

    /**
     * Results from child screens, held until applyPendingInserts and applyPendingChange run.
     * pendingChecked is a Boolean so that null can mean there is no pending crop result.
     */
    public ArrayList<CropFileInfo> pendingList;
    public CropFileInfo pendingInfo;
    public Boolean pendingChecked;
    public boolean tilesFullView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed first because it reads the display through getActivity(), which is attached by
        // the time onCreate runs.
        maxProcesses = computeMaxProcesses();

        Bundle bundle = getArguments();
        // Arguments are read without a null check, so initGallery must have set them before the
        // fragment is created.
        GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
        mode = parameters.getGalleryMode();
        Loggy.verbose(TAG, "started with mMode = " + mode);
        // A new single-thread executor for each instance. Cache reads, writes and the delete in
        // persistCache therefore run one after another in the order they were queued.
        scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        cache = getApp().getFileManager();

        // On recreation the list starts empty and is filled later by loadCropFilesFromCache, which
        // onViewCreated calls. The file it reads was written by saveCropFiles in onPause.
        if (savedInstanceState != null) {
            cacheItemId = savedInstanceState.getString(SAVE_CACHE_ITEM_ID);
            cropFiles = new ArrayList<>();
            reviewAllDialogShown = savedInstanceState.getBoolean(SAVE_REVIEW_ALL_PHOTOS_DIALOG_SHOWN);
            tilesFullView = savedInstanceState.getBoolean(TILES_FULL_VIEW);
        } else {
            cacheItemId = UUID.randomUUID().toString();
            // On a fresh start initGallery normally filled cropFiles before onCreate. The null
            // check covers a fragment created without that call.
            if (cropFiles == null) {
                cropFiles = new ArrayList<>();
            }
            // A tiles order with exactly one photo opens in the one-column full view; with 0 or 2
            // or more it starts in the grid.
            if (mode == GalleryMode.TILES && cropFiles.size() == 1) {
                tilesFullView = true;
            }
            // Sorting by month index must come before addPlaceholders, which assumes position i
            // should hold month i.
            if (mode == GalleryMode.MULTI_MONTHS) {
                Collections.sort(cropFiles, new Comparator<CropFileInfo>() {
                    @Override
                    public int compare(CropFileInfo o1, CropFileInfo o2) {
                        return Integer.valueOf(o1.getMonthIndex()).compareTo(o2.getMonthIndex());
                    }
                });
                addPlaceholders();
            }
        }

        imageLoaderTasks = new HashMap<>();
        imageCreateTasks = new HashMap<>();
        priorityLoadQueue = new LinkedList<>();
    }

    /**
     * Fills gaps so that position i holds month i. Example with 3 months and items for months 0
     * and 2: at i=0 month 0 matches; at i=1 the item found is month 2, so a placeholder for month
     * 1 is inserted at 1; at i=2 month 2 now matches. The list becomes 0,1,2. A list that already
     * has maxCount or more items is left unchanged.
     */
    public final void addPlaceholders() {
        if (mode != GalleryMode.MULTI_MONTHS) {
            return;
        }
        CalendarStorage queue = getMainActivity().getUploadQueue();
        int maxCount = queue.getMonthCount();
        if (cropFiles.size() < maxCount) {
            for (int i = 0; i < maxCount; i++) {
                if (i >= cropFiles.size() || cropFiles.get(i).getMonthIndex() != i) {
                    // A placeholder has an empty url and source NONE. loadNextImageIfNeeded skips
                    // NONE items, and tapping one opens the month gallery for its month.
                    CropFileInfo item = new CropFileInfo("", "", 0L, ImageSource.NONE);
                    item.setMonthIndex(i);
                    cropFiles.add(i, item);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(StyleIds.fragment_upload_summary, container, false);
    }

    @Override
    public void onDestroy() {
        // isStateSaved() is true when the fragment is being kept for recreation. In that case the
        // cache file must survive for the restored instance. Otherwise the screen is finished, and
        // persistCache removes the file.
        if (!isStateSaved()) {
            persistCache();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removed first so a later low-memory signal does not call notifyDataSetChanged on an
        // adapter that is about to be dropped.
        if (lowMemoryListener != null) {
            getApp().removeListener(lowMemoryListener);
            lowMemoryListener = null;
        }
        // Disposing the image, token and URL tasks keeps their callbacks from running against
        // views that no longer exist.
        cancelAllLoads();
        cancelRefreshSubscription();
        cancelGpUpdate();
        cropExecutor.shutdown();
        cropExecutor = null;
        // Detaching the adapter before nulling the field lets the RecyclerView release its holders
        // while findCropView still sees a valid adapter.
        RecyclerView rv = getView().findViewById(LupaGroupResourceIds.summary_list);
        rv.setAdapter(null);
        this.adapter = null;
        super.onDestroyView();
    }

    /**
     * Deletes this screen's cache file rather than writing it. It runs on scheduler, so it queues
     * behind any write that onPause started. The result is not observed.
     */
    public void persistCache() {
        Single.just(new Object())
                .subscribeOn(scheduler)
                .map(new Function<Object, Object>() {
                    @Override
                    public Object apply(Object unused) throws Exception {
                        String path = getCachePathOf();
                        FileManager.deleteFileByPath(path);
                        return new Object();
                    }
                })
                .subscribe();
    }

    @Override
    public void onPause() {
        // Snapshots the list on every pause, so a recreation after the app is backgrounded finds a
        // current file.
        saveCropFiles();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        GalleryMode mode = this.mode;
        // ALBUM_IMAGES and TILES each have their own screen name. Every other mode is tracked as
        // the calendar summary.
        String screenName = mode == GalleryMode.ALBUM_IMAGES ? "Upload Summary"
                : mode == GalleryMode.TILES ? "Tiles Summary" : "Calendar Summary";
        getApp().getAnalytics().trackScreen(screenName);
        updateAdvertMessage();
    }

    /**
     * Album mode goes through startUpload, which may refresh the token first. Tiles upload
     * directly from the current list. The calendar asks for confirmation, and its OK also calls
     * startUpload.
     */
    @Override
    public void onNextClick() {
        GalleryMode mode = this.mode;
        if (mode == GalleryMode.ALBUM_IMAGES) {
            startUpload();
        } else if (mode == GalleryMode.TILES) {
            uploadTiles();
        } else {
            confirmExit();
        }
    }

    /**
     * Reports the first failing condition, in this order. Example: with an empty list,
     * allItemsProcessed is true but no tile was bound, so allLoaded is false and the user sees the
     * not-all-shown warning rather than no-photos. A token refresh or URL update in progress is
     * not tested here and falls to the final else.
     */
    @Override
    public void onNextDisabledClick() {
        super.onNextDisabledClick();
        if (!allMultiMonthsReady()) {
            showNotAvailableDialog();
        } else if (!allItemsProcessed()) {
            showWarning(getString(StringIds2.summary_not_all_processed));
        } else if (!allLoaded) {
            showWarning(getString(StringIds2.summary_not_all_shown));
        } else if (cropFiles.size() == 0) {
            showWarning(getString(StringIds2.summary_no_photos));
        } else if (hasErrorItems()) {
            String title = getString(StringIds2.summary_error_items_album);
            // In album mode the album-specific string is used as both title and message. Other
            // modes show the generic error text under it.
            String message = mode == GalleryMode.ALBUM_IMAGES ? title :
                    getString(StringIds2.summary_error_items);
            showDialogWithTitleAndButton(message, getString(StringIds2.error_items_continue),
                    getString(StringIds2.dialog_ok),
                    new ActionCallback() {
                        @Override
                        public void onConfirm() {
                            // Goes on as Next does in this mode (tiles upload their tiles; startUpload
                            // alone took the calendar's path for them), the failed items left out.
                            onNextClick();
                        }
                    });
        } else {
            Loggy.error(TAG, "unknown disable click");
        }
    }

    @Override
    public String getNextButtonText() {
        GalleryMode mode = this.mode;
        // Album and tiles modes get their own label. The calendar keeps the base fragment's
        // default.
        if (mode == GalleryMode.ALBUM_IMAGES ||
                mode == GalleryMode.TILES) {
            return getString(StringIds2.summary_next_button);
        }
        return super.getNextButtonText();
    }

    @Override
    public boolean hasNextButton() {
        // The Next button is always present; whether it is enabled is decided in
        // onMenuItemEnabled.
        return true;
    }

    @Override
    public void onMenuItemEnabled(MenuItem item) {
        // Next needs a non-empty list that has been scrolled to the end, every month filled
        // (calendar only), every item processed, no failed item, and no token or URL request
        // running.
        boolean valid = cropFiles.size() != 0 && allLoaded &&
                allMultiMonthsReady() && allItemsProcessed() && !hasErrorItems() &&
                refreshSubscription == null && gpUpdateSubscription == null;
        item.setEnabled(valid);
    }

    @Override
    public boolean onBackPressed2() {
        // With at least one item, back asks before discarding. Confirming closes the whole gallery
        // flow, and returning true consumes the back press. An empty list takes the base
        // fragment's behaviour.
        if (cropFiles.size() > 0) {
            showDialogWithTwoButtons(getString(StringIds2.discard_summary_message),
                    getString(StringIds2.discard_summary_confirm), getString(StringIds2.discard_summary_cancel),
                    new ActionCallback() {
                        @Override
                        public void onConfirm() {
                            getScreenManager().closeGallery();
                        }
                    }, null);
            return true;
        }
        return super.onBackPressed2();
    }

    /**
     * The final step of startUpload and of the URL refresh chain. Album mode uploads. Other modes
     * write each item into the upload queue at its own month index, then tell the screen manager
     * whether any Google Photos items are among them.
     */
    public final void saveAndFinish() {
        if (mode == GalleryMode.ALBUM_IMAGES) {
            uploadAlbumImages();
        } else {
            for (CropFileInfo info : cropFiles) {
                getMainActivity().getUploadQueue().setImageFromCropFile(info.getMonthIndex(), info);
            }
            boolean shouldUpload = hasUploadableItems();
            getScreenManager().onCalendarSummaryDone(shouldUpload);
        }
    }

    /**
     * Builds one UploadImageData per usable item, hands the whole batch to the protocol layer,
     * records analytics and closes the gallery.
     */
    public final void uploadAlbumImages() {
        Bundle bundle = getArguments();
        GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
        Album album = parameters.getAlbumParameters().getAlbum();
        String sourceType = getArguments().getString("sourceType");

        // Four per-album limits from the app, passed unchanged into every UploadImageData below.
        int addTokenExpirationTimeInDays = getApp().getUploadMaxSize(album);
        int photoLimitInDays = getApp().getUploadScaleSize(album);
        int photoLimitInMonths = getApp().getUploadQuality(album);
        boolean doNotUploadWhatAppAlbums = getApp().getSettings().doNotUploadWhatAppAlbums.getValue();

        // Reverses cropFiles in place, undoing the front insertion done by initGallery and
        // applyPendingInserts. The list stays reversed after this call.
        Collections.reverse(cropFiles);

        ArrayList<UploadImageData> list = new ArrayList<>(cropFiles.size());
        boolean hasCaptions = false;

        for (CropFileInfo info : cropFiles) {
            // Failed items are skipped, and so are items with no crop data. The upload list can
            // therefore be shorter than cropFiles, while the analytics call below still reports
            // cropFiles.size().
            if (info.isBroken()) {
                continue;
            }
            CropImageData cropData = info.getCropImageData();
            if (cropData != null) {
                String imageText = info.getImageText();
                list.add(new UploadImageData(album.getEventToken(), sourceType,
                        imageText, cropData, info.getSourceName(), info.getUrl(),
                        info.getCreateDateTime(), info.getMediaId(), addTokenExpirationTimeInDays,
                        photoLimitInDays, photoLimitInMonths, doNotUploadWhatAppAlbums, false));

                // A single item with non-empty text is enough to report the batch as captioned.
                if (!TextUtils.isEmpty(imageText)) {
                    hasCaptions = true;
                }
            }
        }

        getApp().getProtocol().addUploads(list);
        Analytics.PhotoSource source = toPhotoSource(sourceType);
        getApp().getAnalytics().trackPhotosAdded(album.getEventToken(), parameters.getAlbumParameters().getCreationDate(),
                source, cropFiles.size(), hasCaptions);

        getScreenManager().closeGallery();
    }

    /**
     * Maps the three known source strings to analytics sources. Any other value, including null,
     * gives null.
     */
    public final Analytics.PhotoSource toPhotoSource(String sourceType) {
        if ("PICASA".equals(sourceType)) {
            return Analytics.PhotoSource.GOGGLE_PHOTOS;
        } else if ("INSTAGRAM".equals(sourceType)) {
            return Analytics.PhotoSource.INSTAGRAM;
        } else if ("NATIVE".equals(sourceType)) {
            return Analytics.PhotoSource.GALLERY;
        } else {
            return null;
        }
    }

    @Override
    public void onSelectClick(GalleryTileViewHolder holder) {
        String fileId = holder.getFileId();
        // The holder's id must be in cropFiles; the logging line dereferences the result without a
        // check.
        CropFileInfo info = findCropFile(fileId);
        Loggy.debug(TAG, "onEditClick: " + fileId + " - " + info.getMediaId());

        // Tiles always open the tile editor. In other modes, an item with no url or a failed item
        // (placeholders included) reopens the gallery for its month. Any other item opens the crop
        // editor, which later reports back through onCropResult.
        if (mode == GalleryMode.TILES) {
            Bundle bundle = getArguments();
            GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
            getScreenManager().openTileEditor(UploadSummaryFragment.this,
                    parameters.getTilesParameters(), info);
            getApp().getAnalytics().trackTileUploadSummaryEdit();
        } else if (!info.hasUrl() || info.isBroken()) {
            int month = info.getMonthIndex();
            getScreenManager().openMonthGallery(UploadSummaryFragment.this,
                    month, hasUploadableItems());
        } else {
            Bundle bundle = getArguments();
            GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
            getScreenManager().openCropEditor(parameters, info,
                    bundle.getString("sourceType"), this);
        }
    }

    @Override
    public void onRemoveClick(GalleryTileViewHolder holder) {
        // Final so the confirm callback can capture it. Nothing is removed unless the user
        // confirms.
        final String fileId = holder.getFileId();
        Loggy.debug(TAG, "onDeleteClick: " + fileId);
        showDialogWithTwoButtons(getString(StringIds2.delete_photo_message),
                getString(StringIds2.delete_photo_confirm), getString(StringIds2.delete_photo_cancel),
                new ActionCallback() {
                    @Override
                    public void onConfirm() {
                        removeCropFileFromList(fileId);
                    }
                }, null);
    }

    private void removeCropFileFromList(String fileId) {
        // Tasks are stopped first so a late callback does not work on an item that is gone. Only
        // the first item with this id is removed and announced to the adapter. If no item matches,
        // nothing is removed, but the views are still refreshed.
        stopTasksFor(fileId);
        int i = -1;
        for (int j = 0; j < cropFiles.size(); j++) {
            CropFileInfo info = cropFiles.get(j);
            if (info.getInfoId().equals(fileId)) {
                i = j;
                cropFiles.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
        updateFullWarning();
        updateAdvertMessage();
        refreshSummaryView();
        updateEmptyText();
        updateCountText();
        if (mode == GalleryMode.TILES) {
            getApp().getAnalytics().trackTileDeleted(TileDeleteSource.SUMMARY);
        }
    }

    @Override
    public void onPendingListChanged(ArrayList<CropFileInfo> pendingList) {
        // Only stored here. The items are merged by applyPendingInserts once the list is ready: in
        // onViewCreated on a fresh start, or after the cache load on a restore.
        this.pendingList = pendingList;
    }

    /**
     * Shows the add-more button in tiles mode unless the list size equals the gallery limit.
     * Example with limit 10: 10 items hide it and 9 show it. Other modes always hide it.
     */
    private void updateFullWarning() {
        View view = getView();
        if (view == null) {
            return;
        }
        View fullWarning = view.findViewById(LupaGroupResourceIds.add_more_button);
        if (mode != GalleryMode.TILES) {
            fullWarning.setVisibility(View.GONE);
            return;
        }
        Bundle bundle = getArguments();
        GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
        int limit = parameters.getTilesParameters().getGalleryLimit();
        if (cropFiles.size() == limit) {
            fullWarning.setVisibility(View.GONE);
        } else {
            fullWarning.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the tiles gallery with a new TilesParameters built from the current one, its limit
     * lowered by the photos already chosen. Example: limit 20 with 6 chosen gives 14.
     */
    public final void requestMoreTiles() {
        Bundle bundle = getArguments();
        TilesParameters parameters = ((GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS))
                .getTilesParameters();
        TilesParameters moreParameters = new TilesParameters(parameters);
        moreParameters.setGalleryLimit(moreParameters.getGalleryLimit() - cropFiles.size());
        getScreenManager().openTilesGallery(this, moreParameters, hasUploadableItems());
    }

    @Override
    public void onCropResult(CropFileInfo pendingInfo, boolean changes) {
        // Stored for applyPendingChange. In that method a true value removes the item with this
        // id, and false copies the edits onto it.
        this.pendingInfo = pendingInfo;
        this.pendingChecked = changes;
    }

    @Override
    public ArrayList<CropFileInfo> getFiles() {
        // Returns the live list rather than a copy, so the caller sees later changes.
        return cropFiles;
    }

    @Override
    public View getActionButton() {
        View view = getView();
        return view != null ? view.findViewById(LupaGroupResourceIds.add_more_button) :
                null;
    }

    /**
     * An item counts as done when it is a design tile, has crop data, or has failed. An empty list
     * counts as done. The condition matches the one in countCropped.
     */
    public final boolean allItemsProcessed() {
        for (CropFileInfo info : cropFiles) {
            boolean isDesignTile = info.getImageSource() == ImageSource.DESIGN_TILES;
            CropImageData cropData = info.getCropImageData();
            if (!isDesignTile && cropData == null && !info.isBroken()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the calendar demands a url on every item, so a remaining placeholder keeps Next
     * disabled. Other modes always pass.
     */
    public final boolean allMultiMonthsReady() {
        if (mode == GalleryMode.MULTI_MONTHS) {
            for (CropFileInfo info : cropFiles) {
                if (!info.hasUrl()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One failed item is enough to disable Next until the user removes it or accepts the error
     * dialog.
     */
    public final boolean hasErrorItems() {
        for (CropFileInfo info : cropFiles) {
            if (info.isBroken()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on both source and media id, so the same id from a different source is not treated
     * as a duplicate.
     */
    public final boolean containsTileWithId(ImageSource source, String id) {
        for (CropFileInfo item : cropFiles) {
            if (item.getImageSource() == source &&
                    item.getMediaId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * isPicasa items need a fresh token and fresh URLs before saving, so this decides whether
     * startUpload goes through refreshAuthToken.
     */
    public final boolean hasUploadableItems() {
        for (CropFileInfo info : cropFiles) {
            if (info.isPicasa()) {
                return true;
            }
        }
        return false;
    }

    public final void startUpload() {
        // The upload path goes refreshAuthToken, then startUpdateGPImages in batches, then
        // saveAndFinish once no batch remains.
        if (hasUploadableItems()) {
            refreshAuthToken(true);
        } else {
            saveAndFinish();
        }
    }

    public final void updateCountText() {
        if (mode != GalleryMode.TILES) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        // Uses the quantity string, so the plural form follows the count.
        int photosCnt = cropFiles.size();
        TextView title = (TextView) view.findViewById(LupaGroupResourceIds.photos_count_text);
        title.setText(getResources().
                getQuantityString(StringIds.photos_count, photosCnt, photosCnt));
    }

    public final void updateEmptyText() {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView emptyText = (TextView) view.findViewById(LupaGroupResourceIds.empty_text);
        if (cropFiles.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first advert message whose inclusive range holds the current count. Example with
     * ranges [1,4] and [5,9]: 5 photos pick the second. If no range matches, the panel is hidden.
     * A panel closed by the user appears again on the next call that finds a match.
     */
    public final void updateAdvertMessage() {
        View view = getView();
        if (view == null || mode != GalleryMode.TILES) {
            return;
        }
        View advertMessage = view.findViewById(LupaGroupResourceIds.advert_message);
        Bundle bundle = getArguments();
        GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
        int current = cropFiles.size();
        ArrayList<TilesParameters.AdvertMessage> messages = parameters.getTilesParameters().getAdvertMessages();
        String goodMessage = null;
        for (TilesParameters.AdvertMessage m : messages) {
            if (current >= m.getMinQuantity() && current <= m.getMaxQuantity()) {
                goodMessage = m.getMessage();
                break;
            }
        }
        if (goodMessage != null) {
            TextView messageText = advertMessage.findViewById(LupaGroupResourceIds.advert_message_text);
            messageText.setText(goodMessage);
            if (advertMessage.getVisibility() != View.VISIBLE) {
                advertMessage.setVisibility(View.VISIBLE);
            }
        } else if (advertMessage.getVisibility() == View.VISIBLE) {
            advertMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewReady() {
        String title;
        // While loading, the title shows progress as countCropped of size, for example 3 of 5.
        if (!allItemsProcessed()) {
            title = getString(StringIds2.summary_processing_title,
                    countCropped(), cropFiles.size());
        } else if (mode == GalleryMode.TILES) {
            // With no items or any failed item, tiles show a plain title instead of a price.
            if (cropFiles.size() == 0 || hasErrorItems()) {
                title = getString(StringIds2.tiles_summary_title);
            } else {
                Bundle bundle = getArguments();
                GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
                String currency = parameters.getTilesParameters().getCurrencySign();
                TilesParameters tilesParameters = parameters.getTilesParameters();
                int tilesCnt = 0;
                int framesWithNoTilesCnt = 0;
                // Items with no crop data or no frame colour go into framesWithNoTilesCnt, and
                // items with a frame colour go into tilesCnt.
                for (CropFileInfo item : cropFiles) {
                    CropImageData cropData = item.getCropImageData();
                    if (cropData == null || cropData.getFrameColorId() == null) {
                        framesWithNoTilesCnt++;
                    } else {
                        tilesCnt++;
                    }
                }

                float total = 0;
                // First count frames
                ArrayList<TilesParameters.Price> framePrices = tilesParameters.getFramePrices();
                // Each count is priced by the first tier whose inclusive range holds it, at unit
                // price times count. Example: framesWithNoTilesCnt 2 in a tier at 8 gives 16,
                // tilesCnt 3 in a tier at 10 gives 30, and the total is 46.0. A count with no
                // matching tier adds nothing.
                for (TilesParameters.Price price : framePrices) {
                    if (framesWithNoTilesCnt >= price.getMinQuantity() &&
                            framesWithNoTilesCnt <= price.getMaxQuantity()) {
                        total += price.getUnitPrice() * framesWithNoTilesCnt;
                        break;
                    }
                }
                // Next count tiles
                ArrayList<TilesParameters.Price> tilesPrices = tilesParameters.getPrices();
                for (TilesParameters.Price price : tilesPrices) {
                    if (tilesCnt >= price.getMinQuantity() &&
                            tilesCnt <= price.getMaxQuantity()) {
                        total += price.getUnitPrice() * tilesCnt;
                        break;
                    }
                }
                // String.valueOf(float) formats the total, so 46 shows as "46.0".
                title = getString(StringIds2.tiles_price_title,
                        String.valueOf(total), currency);
            }
        } else {
            title = getString(StringIds2.summary_title);
        }
        setToolbarTitle(title);
    }

    /**
     * Asks the system for its current memory state. hasFreeLoaderSlot also reads lowMemory from
     * it.
     */
    public final ActivityManager.MemoryInfo getSystemMemoryInfo() {
        Context context = getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        return mi;
    }

    public final int computeMaxProcesses() {
        // Per task, 10 MiB of headroom (10 << 20 = 10,485,760 bytes) plus the largest cropped
        // image FaceDetectionUtility may produce.
        long minFreeMemory = 10 << 20;
        long minCropHelperMemoryUsage = minFreeMemory + FaceDetectionUtility.getCroppedMaxBytes();
        Loggy.verbose(TAG, "getMaxProcessesCount expectedMemoryUsagePerProcess = " + minCropHelperMemoryUsage);

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Reserves two full-screen images at 4 bytes per pixel. For 1080 x 1920 that is 16,588,800
        // bytes.
        long expectedMemoryForScreenImages = dm.widthPixels * dm.heightPixels * 4 * 2;
        Loggy.verbose(TAG, "getMaxProcessesCount expectedMemoryForScreenImages = " + expectedMemoryForScreenImages);

        long appMemory = getAppFreeMemory();
        long systemMemory = getSystemMemoryInfo().availMem;
        long memory = Math.min(appMemory, systemMemory);
        // Uses the smaller of app heap and system free memory, minus the screen reserve, divided
        // by per-task cost, minus one. Example: 200,000,000 free, reserve 16,588,800, per task
        // 15,485,760 gives 183,411,200 / 15,485,760 = 11 (integer division), so 10 before
        // clamping.
        int processesCount = (int) ((memory - expectedMemoryForScreenImages) / minCropHelperMemoryUsage) - 1;

        Loggy.verbose(TAG, "getMaxProcessesCount processesCount = " + processesCount);

        // clamp to the range [1, max]
        processesCount = processesCount > ProcessLimits.maxProcesses ? ProcessLimits.maxProcesses :
                (processesCount < 1 ? 1 : processesCount);

        Loggy.verbose(TAG, "getMaxProcessesCount final processesCount = " + processesCount);

        getApp().getEventLog().add("Upload summary: expectedMemoryForScreenImages = " + expectedMemoryForScreenImages +
                ", expectedMemoryUsagePerProcess = " + minCropHelperMemoryUsage + ", processesCount = " + processesCount +
                ", appFreeMemory = " + appMemory + ", systemFreeMemory = " + systemMemory);

        return processesCount;
    }

    /**
     * Heap limit minus the heap in use (total minus free). Unallocated heap that could still grow
     * counts as available.
     */
    public final long getAppFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        long maxMemory = rt.maxMemory();
        long usedMemory = rt.totalMemory() - rt.freeMemory();
        long availableMemory = maxMemory - usedMemory;

        Loggy.verbose(TAG, "getMaxFreeMemory: maxMemory = " + maxMemory +
                ", usedMemory = " + usedMemory +
                ", availableMemory = " + availableMemory);

        return availableMemory;
    }

    /**
     * Recomputes the title and asks for the options menu again, so both the progress text and the
     * Next enabled state follow the latest list.
     */
    public final void refreshSummaryView() {
        onViewReady();
        refreshOptionsMenu();
    }

    /**
     * Works through whatever adapter the RecyclerView currently holds, and does nothing without a
     * view or adapter.
     */
    public final void notifyItemRemoved(int position) {
        View view = getView();
        if (view == null) {
            return;
        }
        RecyclerView rv = (RecyclerView) view.findViewById(LupaGroupResourceIds.summary_list);
        RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter != null) {
            adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Rebinds every item, used after the whole list is replaced or many items changed at once.
     */
    private void notifyAdapterChanged() {
        View view = getView();
        if (view == null) {
            return;
        }
        RecyclerView rv = (RecyclerView) view.findViewById(LupaGroupResourceIds.summary_list);
        RecyclerView.Adapter adapter = rv.getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A new read disposes any read still pending. The read runs on scheduler, so it waits for a
     * save queued earlier. A missing file, or JSON that parses to null, gives an empty list. A
     * successful read replaces cropFiles with the new list.
     */
    public void loadCropFilesFromCache() {
        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }
        showLoader2();
        loadSubscription = Single.just(cacheItemId)
                .subscribeOn(scheduler)
                .map(new Function<String, ArrayList<CropFileInfo>>() {
                    @Override
                    public ArrayList<CropFileInfo> apply(String unused) throws Exception {
                        ArrayList<CropFileInfo> list = new ArrayList<>();
                        // The local copy shadows the field of the same name.
                        FileManager cache = UploadSummaryFragment.this.cache;
                        String path = getCachePathOf();
                        if (cache.fileExists(path)) {
                            String cacheString = cache.readTextFile(path, "UTF-8");
                            CropFileList cacheItem = new Gson().fromJson(cacheString, CropFileList.class);
                            if (cacheItem != null) {
                                list = cacheItem.files;
                            }
                        }
                        return list;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ArrayList<CropFileInfo>>() {
                            @Override
                            public void accept(ArrayList<CropFileInfo> item) throws Exception {
                                // Cleared before the list is touched, so the read is not seen as
                                // in flight while the screen updates.
                                loadSubscription = null;
                                hideLoader2();
                                UploadSummaryFragment.this.cropFiles = item;
                                onCropFilesLoaded();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                // On a failed read, cropFiles is left as it was. After a restore
                                // that means the empty list made in onCreate. Pending results are
                                // still applied on top of it.
                                loadSubscription = null;
                                hideLoader2();
                                onCropFilesLoaded();
                            }
                        });
    }

    // Pending results from child screens go on top of the loaded (or, on a failed read, the kept)
    // list, then the screen shows it.
    private void onCropFilesLoaded() {
        applyPendingInserts();
        applyPendingChange();
        notifyAdapterChanged();
        updateFullWarning();
        updateAdvertMessage();
        refreshSummaryView();
        updateEmptyText();
        updateCountText();
    }

    /**
     * Builds <cache dir>/<cacheItemId>.uscf, so each screen instance has its own file.
     */
    public final String getCachePathOf() {
        return cache.getCachePath() + File.separator +
                cacheItemId + ".uscf";
    }

    /**
     * Counts items that allItemsProcessed treats as done. The count equals the list size exactly
     * when that method returns true.
     */
    public final int countCropped() {
        int cropCount = 0;
        for (CropFileInfo info : cropFiles) {
            boolean isDesignTile = info.getImageSource() == ImageSource.DESIGN_TILES;
            CropImageData cropData = info.getCropImageData();
            if (isDesignTile || cropData != null || info.isBroken()) {
                cropCount++;
            }
        }
        return cropCount;
    }

    /**
     * Always clears pendingList, even in album mode, which inserts nothing. Tiles: each item is
     * put at the front, so the last pending item ends first. A design tile already present is
     * dropped, and this includes a repeat earlier in the same pending list, since that one was
     * already added. One duplicate dialog covers them all. Calendar: each item replaces the
     * current item of the same month in place, and an item whose month is missing is dropped.
     */
    public final void applyPendingInserts() {
        if (pendingList == null || pendingList.isEmpty()) {
            pendingList = null;
            return;
        }
        if (mode == GalleryMode.TILES) {
            boolean duplicateFound = false;
            for (CropFileInfo item : pendingList) {
                if (item.getImageSource() == ImageSource.DESIGN_TILES &&
                        containsTileWithId(ImageSource.DESIGN_TILES, item.getMediaId())) {
                    duplicateFound = true;
                } else {
                    cropFiles.add(0, item);
                }
            }
            if (duplicateFound) {
                showDialogWithTitle(getString(StringIds2.tiles_duplicate_message),
                        getString(StringIds2.tiles_duplicate_confirm),
                        getString(StringIds2.tiles_duplicate_cancel));
            }
        } else if (mode == GalleryMode.MULTI_MONTHS) {
            for (CropFileInfo newItem : pendingList) {
                int removeIndex = -1;
                for (int i = 0; i < cropFiles.size(); i++) {
                    CropFileInfo oldItem = cropFiles.get(i);
                    if (oldItem.getMonthIndex() == newItem.getMonthIndex()) {
                        removeIndex = i;
                        break;
                    }
                }
                if (removeIndex == -1) {
                    continue;
                }
                cropFiles.remove(removeIndex);
                cropFiles.add(removeIndex, newItem);
            }
        }
        pendingList = null;
    }

    /**
     * Does nothing unless both fields are set, then clears both. A true flag removes the item with
     * the pending id. A false flag copies the edits onto the existing item, and an unknown id is
     * ignored.
     */
    private void applyPendingChange() {
        if (pendingChecked == null || pendingInfo == null) {
            return;
        }
        String fileId = pendingInfo.getInfoId();
        if (pendingChecked) {
            for (int i = 0; i < cropFiles.size(); i++) {
                CropFileInfo info = cropFiles.get(i);
                if (info.getInfoId().equals(fileId)) {
                    cropFiles.remove(i);
                    break;
                }
            }
            // In the calendar this puts back a placeholder for the removed month. In other modes
            // it returns at once.
            addPlaceholders();
            updateFullWarning();
            updateAdvertMessage();
            updateCountText();
        } else {
            CropFileInfo oldInfo = findCropFile(fileId);
            if (oldInfo != null) {
                oldInfo.copyEditsFrom(pendingInfo);
            }
        }
        pendingInfo = null;
        pendingChecked = null;
    }

    /**
     * Must be called before the fragment is added: it sets the arguments that onCreate reads. Each
     * file is copied with the CropFileInfo copy constructor. Tiles and album insert each copy at
     * the front, reversing the given order. The calendar keeps the order, and onCreate sorts it by
     * month.
     */
    public void initGallery(GalleryParameters parameters,
                            ArrayList<CropFileInfo> files, String sourceType) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_GALLERY_PARAMETERS, parameters);
        args.putString("sourceType", sourceType);
        AlbumParameters ap = parameters.getAlbumParameters();
        if (ap != null) {
            // The event token goes into the arguments only when album parameters exist.
            args.putString("EVENT_TOKEN", ap.getEventToken());
        }
        setArguments(args);
        cropFiles = new ArrayList<>(files.size());
        GalleryMode mode = parameters.getGalleryMode();
        boolean insertToBeginning = false;
        if (mode == GalleryMode.TILES ||
                mode == GalleryMode.ALBUM_IMAGES) {
            insertToBeginning = true;
        }
        for (CropFileInfo file : files) {
            if (insertToBeginning) {
                cropFiles.add(0, new CropFileInfo(file));
            } else {
                cropFiles.add(new CropFileInfo(file));
            }
        }
    }

    /**
     * Disposes and forgets every download and crop task. priorityLoadQueue is left unchanged, so
     * waiting ids can still start later.
     */
    public final void cancelAllLoads() {
        for (String fileId : imageLoaderTasks.keySet()) {
            imageLoaderTasks.get(fileId).dispose();
        }
        imageLoaderTasks.clear();
        for (String fileId : imageCreateTasks.keySet()) {
            Disposable disposable = imageCreateTasks.get(fileId);
            disposable.dispose();
        }
        imageCreateTasks.clear();
    }

    public final void cancelRefreshSubscription() {
        if (refreshSubscription != null) {
            refreshSubscription.dispose();
            refreshSubscription = null;
        }
    }

    public final void cancelGpUpdate() {
        if (gpUpdateSubscription != null) {
            gpUpdateSubscription.dispose();
            gpUpdateSubscription = null;
        }
    }

    /**
     * Registered after a network error. On the first low-memory report it asks the adapter to
     * rebind every item, then unregisters itself, so it fires once per registration. A second
     * registration while one exists is skipped.
     */
    public final void registerLowMemoryListener() {
        if (lowMemoryListener == null) {
            lowMemoryListener = new LowMemoryListener() {
                @Override
                public void onStateChanged(boolean lowMemory) {
                    if (lowMemory) {
                        adapter.notifyDataSetChanged();
                        getApp().removeListener(lowMemoryListener);
                        lowMemoryListener = null;
                    }
                }
            };
            getApp().addListener(lowMemoryListener);
        }
    }

    /**
     * When the system reports low memory and at least one task is running, no slot is free. With
     * no tasks running, one load may still start, so loading does not stall completely. Otherwise
     * it returns true while the combined task count is at most maxProcesses.
     */
    public final boolean hasFreeLoaderSlot() {
        ActivityManager.MemoryInfo mi = getSystemMemoryInfo();
        int tasksCount = imageLoaderTasks.size() + imageCreateTasks.size();
        if (mi.lowMemory && tasksCount > 0) {
            getApp().getEventLog().add("Queue doesn't have free slot due to low memory");
            return false;
        }
        return tasksCount <= maxProcesses;
    }

    public final void loadNextImageIfNeeded() {
        Loggy.verbose(TAG, "loadNextImageIfNeeded()");
        Loggy.verbose(TAG, "mImageLoaderTasks queue size: " + imageLoaderTasks.keySet().size());
        Loggy.verbose(TAG, "mImageCreateTasks queue size: " + imageCreateTasks.keySet().size());

        if (hasFreeLoaderSlot()) {
            Loggy.verbose(TAG, "loadNextImageIfNeeded() loader tasks have free slot, try to find what else we need to load");
            // A waiting visible tile is served first and started as a view-holder load. That
            // branch starts one task and does not call itself again.
            if (!priorityLoadQueue.isEmpty()) {
                Loggy.verbose(TAG, "mPriorityLoadQueue is NOT empty, get from here");
                String fileId = priorityLoadQueue.pollFirst();
                addImageToLoadQueue(fileId, true);
            } else {
                Loggy.verbose(TAG, "mPriorityLoadQueue is empty, go through full list");
                // The scan takes the first item that has a loadable source, no crop data, no
                // running task and no failure. It starts that item as a background load, then
                // calls itself again to fill the next slot. It ends when no slot is free or
                // nothing is left.
                for (CropFileInfo file : cropFiles) {
                    ImageSource source = file.getImageSource();
                    if (source == ImageSource.NONE ||
                            source == ImageSource.DESIGN_TILES) {
                        continue;
                    }
                    CropImageData crop = file.getCropImageData();
                    if (crop != null) {
                        continue;
                    }
                    String fileId = file.getInfoId();
                    if (!imageLoaderTasks.containsKey(fileId) &&
                            !imageCreateTasks.containsKey(fileId) &&
                            !file.isBroken()) {
                        Loggy.verbose(TAG, "loadNextImageIfNeeded() found not loaded: " + file.getUrl());
                        addImageToLoadQueue(fileId, false);
                        loadNextImageIfNeeded();
                        break;
                    }
                }
            }
        }
    }

    public final void addImageToLoadQueue(String fileId, boolean viewHolder) {
        // Cancels any earlier task for this id first, so each id has at most one download running.
        // The id must still be in cropFiles.
        stopTasksFor(fileId);
        CropFileInfo file = findCropFile(fileId);
        Loggy.verbose(TAG, "addImageToLoadQueue: " + fileId + " " + file.getUrl());
        Disposable disposable = getApp().getImageLoaderFactory().
                loadImage(file.getUrl(), file.getImageSource()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<LoadedImage>() {
                      @Override
                      public void accept(LoadedImage loadedImage) throws Exception {
                          // The download is done and leaves the loader map; the same id then
                          // enters imageCreateTasks for face detection.
                          imageLoaderTasks.remove(fileId);
                          addImageToCropQueue(loadedImage, fileId, viewHolder);
                      }
                  },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                imageLoaderTasks.remove(fileId);
                                // A network error does not mark the item failed, so a later scan
                                // can try it again. An auth error cancels every task and refreshes
                                // the token without uploading. That refresh then reloads the
                                // Google Photos URLs from index 0 and rebinds the list.
                                if (e instanceof ImageLoaderFactory.NetworkError) {
                                    registerLowMemoryListener();
                                } else if (e instanceof ImageLoaderFactory.AuthError) {
                                    cancelAllLoads();
                                    refreshAuthToken(false);
                                } else {
                                    Loggy.error(TAG, "error while loading image");
                                    // Any other error marks the item failed, so Next needs the
                                    // error dialog, and moves on to the next file.
                                    CropFileInfo info = findCropFile(fileId);
                                    if (info != null) {
                                        info.setBroken(true);
                                    }
                                    refreshSummaryView();
                                    imageCreateTasks.remove(fileId);
                                    GalleryTileViewHolder tile = findCropView(fileId);
                                    if (tile != null) {
                                        tile.showLoadingState();
                                    }
                                    loadNextImageIfNeeded();
                                }
                            }
                        });
        imageLoaderTasks.put(fileId, disposable);
    }

    public final void addImageToCropQueue(LoadedImage loadedImage, String fileId, boolean viewHolder) {
        // The id must still be in the list; the log line dereferences the result.
        CropFileInfo info = findCropFile(fileId);
        Loggy.verbose(TAG, "addImageToCropQueue: " + info.getUrl() + ", fromViewHolder: " + viewHolder);
        CropImageData cropData;
        // Existing crop data, such as data edited earlier or restored from cache, is reused, and
        // faces are searched for only if it has none. New data starts from the loaded image's size
        // and rotation, fitted to thumbnailSize.
        if (info.getCropImageData() == null) {
            cropData = new CropImageData(loadedImage.getSize(),
                    loadedImage.getRotation(), thumbnailSize);
            if (mode == GalleryMode.TILES &&
                    info.getImageSource() != ImageSource.DESIGN_TILES) {
                Bundle bundle = getArguments();
                GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
                TilesParameters tilesParameters = parameters.getTilesParameters();
                // Tiles take their defaults from the first tile type only, so getTileTypes() must
                // not be empty in tiles mode.
                TilesParameters.TileType tileType = tilesParameters.getTileTypes().get(0);
                boolean passepartout = tileType.isPassepartoutBorder();
                boolean blackAndWhite = tileType.isBlackAndWhiteFilter();
                // Border 1 means passepartout and filter 1 means black-and-white; otherwise both
                // are 0. The frame colour is set only for a frame-material type.
                cropData.setBorderType(passepartout ? 1 : 0);
                cropData.setFilter(blackAndWhite ? 1 : 0);
                if (tileType.isFrameMaterial()) {
                    cropData.setFrameColorId(tileType.getFrameColor());
                } else {
                    cropData.setFrameColorId(null);
                }
            }
        } else {
            cropData = info.getCropImageData();
        }
        // Final copies so the inner callbacks can capture them.
        final CropImageData cropData2 = cropData;
        final byte[] data2 = loadedImage.getBytes();

        Disposable disposable;
        // True for a tile currently on screen. That path also renders a preview bitmap. The false
        // path only computes crop data for items found by the background scan.
        if (viewHolder) {
            disposable = CropImageData.detectFaces(loadedImage.getBytes(), cropData,
                    !cropData.hasFaces()).
                    observeOn(AndroidSchedulers.mainThread()).
                    flatMap(new Function<ArrayList<LupaFace>, ObservableSource<Bitmap>>() {
                        @Override
                        public ObservableSource<Bitmap> apply(
                                ArrayList<LupaFace> faces) throws Exception {
                            // Faces centre the crop only when the data had none, so user edits
                            // already stored are kept.
                            if (!cropData2.hasFaces()) {
                                cropData2.centerOnFaces(faces);
                            }
                            info.setCropImageData(cropData2);

                            // A tile with neither a frame colour nor a border is drawn at the
                            // tiles content ratio; every other case, and every other mode, uses
                            // 1.0.
                            float smallTilesScale = 1.0f;
                            if (mode == GalleryMode.TILES) {
                                Bundle bundle = getArguments();
                                GalleryParameters parameters = (GalleryParameters) bundle.getSerializable(ARG_GALLERY_PARAMETERS);
                                TilesParameters tilesParameters = parameters.getTilesParameters();
                                if (cropData2.getFrameColorId() == null && cropData2.getBorderType() == 0) {
                                    smallTilesScale = tilesParameters.getContentRatio();
                                }
                            }
                            return CropImageData.loadBitmapScaled(data2, cropData2,
                                    previewSize, smallTilesScale);
                        }
                    }).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap preview) throws Exception {
                            // The tile may have been recycled meanwhile. Then only the item's
                            // state changes, and the bitmap is dropped.
                            GalleryTileViewHolder cropView = findCropView(fileId);
                            if (cropView != null) {
                                cropView.showBitmap(preview);
                            }
                            refreshSummaryView();
                            // The slot is freed before the next load is asked for, so
                            // hasFreeLoaderSlot sees the lower count.
                            imageCreateTasks.remove(fileId);
                            loadNextImageIfNeeded();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            Loggy.errorThrowable(TAG, "error while cropping ", e);
                            // Looked up again by id, since the item may have been removed while
                            // the task ran.
                            CropFileInfo info = findCropFile(fileId);
                            if (info != null) {
                                info.setBroken(true);
                            }
                            refreshSummaryView();
                            imageCreateTasks.remove(fileId);
                            GalleryTileViewHolder cropView = findCropView(fileId);
                            if (cropView != null) {
                                cropView.showLoadingState();
                            }
                            loadNextImageIfNeeded();
                        }
                    });
        } else {
            // The same data is used without a preview; the result only sets the item's crop data.
            disposable = CropImageData.detectFaces(data2, cropData,
                    !cropData.hasFaces()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Consumer<ArrayList<LupaFace>>() {
                        @Override
                        public void accept(ArrayList<LupaFace> faces) throws Exception {
                            if (!cropData2.hasFaces()) {
                                cropData2.centerOnFaces(faces);
                            }
                            info.setCropImageData(cropData2);

                            refreshSummaryView();
                            imageCreateTasks.remove(fileId);
                            loadNextImageIfNeeded();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            // A failure here marks the item failed, so the next scan skips it.
                            Loggy.errorThrowable(TAG, "error while face detection ", e);
                            info.setBroken(true);
                            refreshSummaryView();
                            imageCreateTasks.remove(fileId);
                            loadNextImageIfNeeded();
                        }
                    });
        }
        // Stored under the id after subscribe, so stopTasksFor can dispose it.
        imageCreateTasks.put(fileId, disposable);
    }

    public final void stopTasksFor(String fileId) {
        Loggy.verbose(TAG, "stopTasksFor: " + fileId);
        // Removes every queued occurrence of fileId.
        if (!priorityLoadQueue.isEmpty()) {
            for (int i = 0; i < priorityLoadQueue.size(); i++) {
                if (priorityLoadQueue.get(i).equals(fileId)) {
                    priorityLoadQueue.remove(i);
                    // Stepping back keeps the index on the element that moved into the removed
                    // slot, so adjacent duplicates are all caught.
                    i--;
                }
            }
        }

        Disposable task = imageLoaderTasks.get(fileId);
        if (task != null) {
            task.dispose();
            imageLoaderTasks.remove(fileId);
        }

        task = imageCreateTasks.get(fileId);
        if (task != null) {
            task.dispose();
            imageCreateTasks.remove(fileId);
        }
    }

    @Override
    public void onTileChanged(GalleryTileViewHolder holder, Size2 previewSize) {
        // The position is only used to tell when the last item is bound.
        int position = holder.getLayoutPosition();
        Loggy.verbose(TAG, "onViewHolderBind: " + position);

        if (this.previewSize == null) {
            this.previewSize = previewSize;
            Loggy.verbose(TAG, "onViewHolderBind, set preview size");
        }

        String fileId = holder.getFileId();
        queueImageLoad(fileId);
        // Example: with 12 items, binding position 11 sets allLoaded and refreshes the menu, which
        // may enable Next.
        if (!allLoaded && cropFiles.size() - 1 == position) {
            Loggy.verbose(TAG, "Last item shown");
            allLoaded = true;
            refreshOptionsMenu();
        }
    }

    /**
     * Design tiles need no download. A visible tile starts at once as a view-holder load if a slot
     * is free; otherwise it waits at the end of priorityLoadQueue.
     */
    public final void queueImageLoad(String fileId) {
        CropFileInfo info = findCropFile(fileId);
        if (info.getImageSource() == ImageSource.DESIGN_TILES) {
            return;
        }
        if (hasFreeLoaderSlot()) {
            addImageToLoadQueue(fileId, true);
        } else {
            priorityLoadQueue.add(fileId);
        }
    }

    /**
     * Linear search by info id. It returns null when the id is absent, for example after a
     * removal.
     */
    public final CropFileInfo findCropFile(String fileId) {
        for (CropFileInfo file : cropFiles) {
            if (file.getInfoId().equals(fileId)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Walks the adapter's bound holders, which are held weakly. Cleared references and holders of
     * other types are skipped. Null means the tile is not on screen or the view is gone.
     */
    public final GalleryTileViewHolder findCropView(String fileId) {
        if (adapter == null) {
            return null;
        }

        SparseArray<WeakReference<BaseImageViewHolder>> holders = adapter.getBoundViewHolders();
        for (int i = 0; i < holders.size(); i++) {
            WeakReference<BaseImageViewHolder> weakHolder = holders.valueAt(i);
            if (weakHolder == null) {
                continue;
            }
            BaseImageViewHolder viewHolder = weakHolder.get();
            if (viewHolder == null) {
                continue;
            }
            if (viewHolder instanceof GalleryTileViewHolder) {
                GalleryTileViewHolder holder = (GalleryTileViewHolder) viewHolder;
                if (holder.getFileId().equals(fileId)) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * Collects up to 32 distinct media ids of working Google Photos items, starting at fromIndex.
     * nextIndex advances past every item checked, so a batch can cover more than 32 positions.
     * Example: 70 such items give batches 0–31, 32–63 and 64–69, and the next call finds none and
     * finishes.
     */
    public final void startUpdateGPImages(int fromIndex, boolean startUpload) {
        ArrayList<String> ids = new ArrayList<>();
        int nextIndex = fromIndex;
        int endIndex = cropFiles.size();
        while (nextIndex < endIndex) {
            CropFileInfo file = cropFiles.get(nextIndex);
            String id = file.getMediaId();
            if (file.isPicasa() &&
                    !file.isBroken() && id != null &&
                    !ids.contains(id)) {
                ids.add(id);
            }
            nextIndex++;
            if (ids.size() == 32) {
                break;
            }
        }

        // An empty batch ends the chain. With startUpload true it saves and finishes; otherwise it
        // only refreshes the views.
        if (ids.isEmpty()) {
            if (startUpload) {
                saveAndFinish();
            } else {
                refreshSummaryView();
                notifyAdapterChanged();
            }
            return;
        }

        MainActivity act = getMainActivity();
        showLoader2();
        // The end of the checked range. Only positions fromIndex up to this bound are updated when
        // the reply comes.
        final int localTo = nextIndex;
        gpUpdateSubscription = act.getLupaApplication().getSessionHelper().loadPhotos(ids).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<ArrayList<GPImage>>() {
                            @Override
                            public void accept(ArrayList<GPImage> images) throws Exception {
                                gpUpdateSubscription = null;
                                hideLoader2();
                                refreshOptionsMenu();
                                // Indexes into cropFiles, so the list must keep its length while
                                // the request runs. Each item in range gets the url of the image
                                // with the same id, and the next batch starts at localTo.
                                for (int i = fromIndex; i < localTo; i++) {
                                    CropFileInfo item = cropFiles.get(i);
                                    if (item.isPicasa()) {
                                        String itemId = item.getMediaId();
                                        for (GPImage image : images) {
                                            if (itemId != null && itemId.
                                                    equals(image.getId())) {
                                                item.setUrl(image.getUrl());
                                                break;
                                            }
                                        }
                                    }
                                }
                                startUpdateGPImages(localTo, startUpload);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                gpUpdateSubscription = null;
                                hideLoader2();
                                refreshOptionsMenu();
                                Loggy.error(TAG, "startUpdateGPImages error " + e);
                                // A failed request marks every Google Photos item still without
                                // crop data as failed, so Next needs the error dialog.
                                markPendingAsFailed();
                                refreshSummaryView();
                                notifyAdapterChanged();
                            }
                        });
        // Called after the subscription is stored, so the menu sees the request as in flight and
        // disables Next.
        refreshOptionsMenu();
    }

    /**
     * Items that already have crop data are kept, since their image was already loaded.
     */
    public final void markPendingAsFailed() {
        for (CropFileInfo file : cropFiles) {
            if (file.isPicasa()) {
                CropImageData cropData = file.getCropImageData();
                if (cropData == null) {
                    file.setBroken(true);
                }
            }
        }
    }

    public final void refreshAuthToken(boolean startUpload) {
        // Only one refresh runs at a time; a second call while one is pending is dropped, along
        // with its startUpload flag.
        if (refreshSubscription != null) {
            return;
        }
        MainActivity act = getMainActivity();
        showLoader2();
        String accountId = act.getLupaApplication().getSessionHelper().getSessionId();
        refreshSubscription = act.getAppAuth().
                refreshToken(accountId).
                subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String token) throws Exception {
                                refreshSubscription = null;
                                MainActivity act = getMainActivity();
                                hideLoader2();
                                refreshOptionsMenu();
                                // The new token is stored before the URL refresh, which starts at
                                // index 0 and carries the upload flag through.
                                act.getLupaApplication().getSessionHelper().setToken(token);
                                startUpdateGPImages(0, startUpload);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                refreshSubscription = null;
                                hideLoader2();
                                refreshOptionsMenu();
                                Loggy.error(TAG, "refreshToken error " + e);
                                // On failure, unprocessed Google Photos items are marked failed,
                                // as in the URL refresh error path.
                                markPendingAsFailed();
                                refreshSummaryView();
                                notifyAdapterChanged();
                            }
                        });
        refreshOptionsMenu();
    }

    public final void showNotAvailableDialog() {
        showSimpleDialog(getString(StringIds2.calendar_not_ready),
                getString(StringIds2.dialog_ok));
    }

    public final void confirmExit() {
        showDialogWithTwoButtons(getString(StringIds2.calendar_save_message),
                getString(StringIds2.calendar_save_confirm), getString(StringIds2.calendar_save_cancel),
                new ActionCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirmation leads into the same path as album upload: token and URL
                        // refresh if needed, then saveAndFinish.
                        startUpload();
                    }
                }, null);
    }

    public final void uploadTiles() {
        ArrayList<TileImageUploadData> data = new ArrayList<>();
        for (CropFileInfo file : cropFiles) {
            CropImageData crop = file.getCropImageData();
            ImageSource source = file.getImageSource();
            // Failed items are left out, so accepting the error dialog uploads the rest. Design
            // tiles are sent by media id, and all other items by url plus crop data.
            if (file.isBroken()) {
                continue;
            }
            TileImageUploadData item;
            if (source == ImageSource.DESIGN_TILES) {
                item = new TileImageUploadData(source, file.getMediaId());
            } else {
                item = new TileImageUploadData(source,
                        file.getUrl(), crop);
            }
            data.add(item);
        }
        getScreenManager().startTilesUpload(data);
    }

    public final void updateLayoutManager() {
        // The name rowCount is used as the GridLayoutManager span count: 3 for album, 1 for tiles
        // in full view, and 2 otherwise.
        int rowCount = 2;
        GalleryMode mode = this.mode;
        if (mode == GalleryMode.ALBUM_IMAGES) {
            rowCount = 3;
        } else if (mode == GalleryMode.TILES &&
                tilesFullView) {
            rowCount = 1;
        }
        View view = getView();
        final int fullSpan = rowCount;
        RecyclerView rv = view.findViewById(LupaGroupResourceIds.summary_list);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), rowCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 2 span the whole row; every other item takes one cell. This
                // reads the adapter field, so it must be set before layout.
                int type = adapter.getItemViewType(position);
                return type == 2 ? fullSpan : 1;
            }
        });
        rv.setLayoutManager(layoutManager);
        View fullViewGroup = view.findViewById(LupaGroupResourceIds.full_view_group);
        // The hint is updated only where the full-view group is shown, which onViewCreated allows
        // for tiles only.
        if (fullViewGroup.getVisibility() == View.VISIBLE) {
            TextView hint = view.findViewById(LupaGroupResourceIds.full_view_hint);
            if (tilesFullView) {
                hint.setText(StringIds2.full_view_hint_on);
            } else {
                hint.setText(StringIds2.full_view_hint_off);
            }
        }
    }

    @Override
    public void onPhotoClick(GalleryTileViewHolder holder) {
        String fileId = holder.getFileId();
        // Called when the tile is recycled: its tasks stop, and while the screen is in front the
        // freed slots go to the next waiting file (tiles bound while no slot was free wait in
        // priorityLoadQueue, and only a finished task would otherwise take them, so a jump down
        // the list stalled the loading). The recycling in onDestroyView starts nothing.
        stopTasksFor(fileId);
        if (isResumed()) {
            loadNextImageIfNeeded();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        // Sized from maxProcesses; onDestroyView shuts it down.
        cropExecutor = Executors.newFixedThreadPool(maxProcesses);
        view.findViewById(LupaGroupResourceIds.full_view_toggle).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag, which is also saved in the bundle, then rebuilds the
                        // layout manager with the new column count.
                        tilesFullView = !tilesFullView;
                        updateLayoutManager();
                    }
                });
        view.findViewById(LupaGroupResourceIds.add_more_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestMoreTiles();
                    }
                });

        // Pending results are merged here only on a fresh start. After a restore the list is still
        // empty at this point, so they wait for onCropFilesLoaded after the cache read.
        if (savedInstanceState == null) {
            applyPendingInserts();
            applyPendingChange();
        }

        View advertMessage = view.findViewById(LupaGroupResourceIds.advert_message);
        View fullViewGroup = view.findViewById(LupaGroupResourceIds.full_view_group);
        if (mode == GalleryMode.TILES) {
            fullViewGroup.setVisibility(View.VISIBLE);
            advertMessage.setVisibility(View.VISIBLE);
            // The close button only hides the panel. The action button opens the tiles gallery for
            // more photos, then hides it.
            View advertAction = (MaterialButton) advertMessage.findViewById(LupaGroupResourceIds.advert_action_button);
            MaterialButton advertClose = (MaterialButton) advertMessage.findViewById(LupaGroupResourceIds.advert_close_button);
            advertClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    advertMessage.setVisibility(View.GONE);
                }
            });
            advertAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestMoreTiles();
                    advertMessage.setVisibility(View.GONE);
                }
            });
        } else {
            fullViewGroup.setVisibility(View.GONE);
            advertMessage.setVisibility(View.GONE);
        }
        updateFullWarning();

        refreshSummaryView();
        updateEmptyText();
        updateCountText();

        CalendarStorage queue = getMainActivity().getUploadQueue();
        Bundle b = getArguments();
        GalleryParameters galleryParameters = (GalleryParameters) b.
                getSerializable(ARG_GALLERY_PARAMETERS);
        ArrayList<TilesParameters.TileType> tileTypes = null;
        float passepartoutBorder = 0;
        float framePassepartoutScale = 0;
        float frameScale = 0;
        // Preview target size per mode: the calendar queue's maximum, a square of the tile image
        // size, or a square of the album's maximum image size.
        if (mode == GalleryMode.MULTI_MONTHS) {
            thumbnailSize = queue.getMaxImageSize();
        } else if (mode == GalleryMode.TILES) {
            TilesParameters params = galleryParameters.getTilesParameters();

            float pixelPerUnit = params.getTileSize();
            int design = params.getImageSize();
            float frameDesign = params.getFrameWidthSize();

            thumbnailSize = new Size2(design, design);

            float passepartout = params.getPassepartoutSize();
            float swallowPassepartout = params.getBleedSize();

            // Border and frame sizes turned into fractions of one tile. Example: tile size 200
            // with passepartout 20 gives 0.1. The frame-passepartout ratio subtracts the bleed
            // from the frame width first.
            passepartoutBorder = passepartout / pixelPerUnit;
            framePassepartoutScale = (frameDesign - swallowPassepartout) / pixelPerUnit;
            frameScale = params.getFrameWidthSize() / pixelPerUnit;
            tileTypes = params.getTileTypes();
        } else {
            int thumbnailSizePx = galleryParameters.getAlbumParameters().getMaxImageSize();
            thumbnailSize = new Size2(thumbnailSizePx, thumbnailSizePx);
        }

        // The adapter gets the start month, the sizes and the tile types worked out above, plus
        // this fragment as its listener for bind, select, remove and recycle events.
        adapter = new GalleryAdapter2(getApp().getImageLoaderFactory(), mode,
                queue.getStartMonthIndex(), thumbnailSize, passepartoutBorder,
                framePassepartoutScale, frameScale, tileTypes,
                UploadSummaryFragment.this);

        RecyclerView rv = view.findViewById(LupaGroupResourceIds.summary_list);
        // The layout manager is set before the adapter, since its span lookup reads the adapter
        // field just assigned.
        updateLayoutManager();
        rv.setAdapter(adapter);

        // The flag is set in every mode, so a tiles screen never shows this dialog, even after a
        // rotation.
        if (!reviewAllDialogShown) {
            reviewAllDialogShown = true;
            if (mode != GalleryMode.TILES) {
                showSimpleDialog(getString(StringIds2.review_all_photos_title),
                        getString(StringIds2.review_all_photos_message));
            }
        }
        // A restored screen reads its list from the cache file only now, once the adapter exists
        // to be notified.
        if (savedInstanceState != null) {
            loadCropFilesFromCache();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the file id and two flags go into the bundle. The list itself lives in the cache
        // file written by saveCropFiles.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(SAVE_CACHE_ITEM_ID, cacheItemId);
        savedInstanceState.putBoolean(SAVE_REVIEW_ALL_PHOTOS_DIALOG_SHOWN, reviewAllDialogShown);
        savedInstanceState.putBoolean(TILES_FULL_VIEW, tilesFullView);
    }

    /**
     * Copies each item on the calling thread, so later edits to cropFiles do not change what is
     * written. An earlier save still pending is disposed. The write runs on scheduler, so it stays
     * ordered with reads and the delete.
     */
    public final void saveCropFiles() {
        if (saveSubscription != null) {
            saveSubscription.dispose();
            saveSubscription = null;
        }

        ArrayList<CropFileInfo> prepared = new ArrayList<>(cropFiles.size());
        for (CropFileInfo item : cropFiles) {
            prepared.add(new CropFileInfo(item));
        }

        saveSubscription = Single.
                just(prepared).
                subscribeOn(scheduler).
                map(new Function<ArrayList<CropFileInfo>, Object>() {
                    @Override
                    public Object apply(ArrayList<CropFileInfo> list) throws Exception {
                        CropFileList cacheItem = new CropFileList();
                        cacheItem.files = list;
                        FileManager cache = UploadSummaryFragment.this.cache;
                        String path = getCachePathOf();
                        // The whole list is stored as JSON through the CropFileList wrapper and
                        // overwrites the previous file.
                        String cacheString = new Gson().toJson(cacheItem);
                        cache.writeTextFile(path, "UTF-8", cacheString);
                        return new Object();
                    }
                }).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object obj) throws Exception {
                                saveSubscription = null;
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                saveSubscription = null;
                            }
                        });
    }

    /**
     * Gson wrapper for the cache file. The list is stored under the JSON key "list", and Gson can
     * build it through the private no-argument constructor.
     */
    public static class CropFileList {
        @SerializedName("list")
        public ArrayList<CropFileInfo> files;

        private CropFileList() {}
    }
}
