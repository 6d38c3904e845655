/*
 * Renders every page of an album page tree into an off-screen view, captures it as a bitmap,
 * compresses it to JPEG, and then either uploads each snapshot to the server or writes it into a
 * per-operation archive folder. onResume drives the work by opState: NONE fetches the tree,
 * onTreeLoaded builds one BitmapPage per tree page and starts a one-second timer, and each tick,
 * render callback and upload callback calls scheduleBitmaps to move pages through their states.
 * When no work remains, onTimerTick either offers a retry through tryResume or calls exitProcess,
 * which enters NOTIFY and runs the server notification or the zip step; onNotified or
 * onZipFinished then sets NOTIFIED and hands off to the screen manager. opState, uploadFailed,
 * opSucceeded, canceledRemotely, bitmapPages and the request handles are shared by all of these
 * callbacks. onPause cancels every request and the timer, and onResume restarts from the stored
 * state; the saved bundle keeps only page seeds and flags, never bitmaps.
 */
package il.co.eltevik.lupagroupa.checkout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorRes;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.PageEditCacheItem;
import il.co.eltevik.lupagroupa.editor.PageItemRect;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.view.PercentFrameLayoutExt;
import il.co.eltevik.view.RoundProgress;

import app.net.response.OptionalPayloadResponse;
import app.util.SerializationUtil;
import media.cache.FileManager;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import retry.Observable;
import scheduling.Schedulers;
import reactive.Single;

public class SnapshotsProcessFragment extends BaseFragment {

    private static final String TAG = "SnapshotsProcess";
    public static final String FRAGMENT_TAG = "SnapshotsProcessFragment";
    public static final String ARG_PARAMS = "ARG_PARAMS";
    public static final String SAVE_SEEDS = "SAVE_SEEDS";
    public static final String SAVE_TREE_HASH = "SAVE_TREE_HASH";
    public static final String SAVE_OP_STATE = "SAVE_OP_STATE";
    public static final String SAVE_OP_STATE_ERR = "SAVE_OP_STATE_ERR";
    public static final String SAVE_OP_START = "SAVE_OP_START";
    public static final String SAVE_OP_CANCELED_REMOTE = "SAVE_OP_CANCELED_REMOTE";
    public static final String SAVE_OP_SUCCEEDED = "SAVE_OP_SUCCEEDED";
    public static final String SAVE_CACHE_ITEM_ID = "SAVE_CACHE_ITEM_ID";
    public static final String SAVE_IS_RTL = "SAVE_IS_RTL";

    /**
     * Life cycle of a single page: NONE, then RENDER_STARTED, BITMAP_CREATED, UPLOAD_STARTED and
     * finally UPLOAD_COMPLETED, with RENDER_ERROR and UPLOAD_ERROR as failure states that can be
     * retried. Ordinals index BitmapPage.stateTimes, whose size is values().length.
     */
    public enum BitmapState {
        NONE,
        RENDER_STARTED,
        RENDER_ERROR,
        BITMAP_CREATED,
        UPLOAD_STARTED,
        UPLOAD_COMPLETED,
        UPLOAD_ERROR,
        CANCELLED,
        ;
    }

    /**
     * Phase of the whole operation; id is the text written to logs and put in the saved bundle.
     */
    public enum OpState {
        NONE("none"),
        TREE("tree"),
        SNAPSHOTS("snapshots"),
        NOTIFY("notify"),
        NOTIFIED("notified"),
        ;

        public final String id;

        private OpState(String id) {
            this.id = id;
        }
    }

    /**
     * Per-page work record kept in bitmapPages at the position equal to its index. It is a
     * non-static inner class, so the seed constructor can read the fragment's params and call
     * loadBitmapFromArchive.
     */
    public class BitmapPage {
        public final int index;
        public BitmapState state;
        public int retries;
        /**
         * Only the index constructor uses this to set retries; scheduleBitmaps overwrites retries
         * with its own value whenever it starts a render or an upload.
         */
        public final int maxAttempts = 3;
        public Bitmap bitmap;
        public byte[] jpegData;
        public PercentFrameLayoutExt view;
        public long stateStartTime;
        /**
         * Milliseconds spent in each state, indexed by ordinal and written by setState when a
         * state is left. If a state is entered again, its earlier duration is overwritten, not
         * added to.
         */
        public long[] stateTimes = new long[BitmapState.values().length];

        public BitmapPage(int index) {
            this.index = index;
            this.retries = maxAttempts;
            state = BitmapState.NONE;
            stateStartTime = System.currentTimeMillis();
        }

        /**
         * Rebuilds a page from a saved seed. Bitmaps are not saved, so only an UPLOAD_COMPLETED
         * page keeps its progress. Any other state is reloaded or restarted, and retries stays 0
         * until scheduleBitmaps sets it.
         */
        public BitmapPage(BitmapPageSeed seed) {
            this.index = seed.getIndex();
            state = BitmapState.NONE;
            stateStartTime = System.currentTimeMillis();
            BitmapState seedState = seed.getState();
            Loggy.debug(TAG, "restore bp i=" + index + "s = " + seedState.name());
            switch (seedState) {
                case BITMAP_CREATED:
                case UPLOAD_STARTED:
                case UPLOAD_ERROR: {
                    // In archive mode a page that already had a bitmap can read its JPEG back from
                    // the archive file and go straight to BITMAP_CREATED, which makes the next
                    // scheduleBitmaps write it again without rendering.
                    if (params.getMode() == FlowGoBasket.Mode.ARCHIVE && loadBitmapFromArchive(this)) {
                        setState(BitmapState.BITMAP_CREATED);
                    } else {
                        // decodeBitmap stores the bytes before it knows whether they decode, so
                        // they are cleared here to keep compressBitmap from reusing unreadable
                        // data after a fresh render.
                        jpegData = null;
                        setState(BitmapState.NONE);
                    }
                }
                break;
                case UPLOAD_COMPLETED: {
                    setState(BitmapState.UPLOAD_COMPLETED);
                }
                break;
                // Pages that were rendering, failed or never started return to NONE, and
                // scheduleBitmaps renders them from scratch.
                case RENDER_STARTED:
                case RENDER_ERROR:
                case CANCELLED:
                case NONE:
                default:
                    setState(BitmapState.NONE);
                    break;
            }
        }

        public int getIndex() {
            return index;
        }

        /**
         * Per-page tag shared by the image loader (cancelByTag), the render tracker and the layout
         * params built in createRenderedView, so all three refer to the same render.
         */
        public String getKey() {
            return FRAGMENT_TAG + "-" + index;
        }

        /**
         * A seed keeps only index and state. That is all onSaveInstanceState persists for a page.
         */
        public BitmapPageSeed toSeed() {
            return new BitmapPageSeed(index, state);
        }

        public void logStateTimes() {
            Loggy.debug(TAG, "Times n= " + stateTimes[BitmapState.NONE.ordinal()]
                    + " rs= " + stateTimes[BitmapState.RENDER_STARTED.ordinal()]
                    + " re= " + stateTimes[BitmapState.RENDER_ERROR.ordinal()]
                    + " bc= " + stateTimes[BitmapState.BITMAP_CREATED.ordinal()]
                    + " us= " + stateTimes[BitmapState.UPLOAD_STARTED.ordinal()]
                    + " uc= " + stateTimes[BitmapState.UPLOAD_COMPLETED.ordinal()]
                    + " ue= " + stateTimes[BitmapState.UPLOAD_ERROR.ordinal()]
                    + " c= " + stateTimes[BitmapState.CANCELLED.ordinal()]
            );
        }

        /**
         * Records the time spent in the state being left, but only on a real change. Example:
         * entering NONE at t=1000 and RENDER_STARTED at t=1250 stores 250 in stateTimes[NONE].
         */
        public void setState(BitmapState state) {
            if (this.state != state){
                // just entered the state;
                long now = System.currentTimeMillis();
                long dt = now - stateStartTime;
                stateTimes[this.state.ordinal()] = dt;
                stateStartTime = now;
            }
            this.state = state;
        }

        /**
         * On success both the bitmap and the JPEG bytes are dropped to free memory. On failure
         * jpegData is kept, so a retry through compressBitmap sends the same bytes without the
         * bitmap.
         */
        public void finishUpload(boolean success) {
            if(success) {
                setState(BitmapState.UPLOAD_COMPLETED);
                bitmap = null;
                jpegData = null;
            } else {
                setState(BitmapState.UPLOAD_ERROR);
            }
        }
    }

    public FileManager fileStore;
    public String cacheItemId;
    public PageEditCacheItem cacheItem;
    public PageEditCacheItem.HashStamp treeHash;
    public int jpegQuality;
    public SnapshotsProcessParams params;
    /**
     * Operation phase. onResume dispatches on it, and exitProcess moves it forward to NOTIFY and
     * NOTIFIED.
     */
    public OpState opState;
    /**
     * Set when the tree fetch, a page or the notify request fails. It feeds the retry prompt in
     * tryResume and the success decision in exitProcess and onNotified.
     */
    public boolean uploadFailed;
    public Date opStartTime;
    /**
     * Set by onUploadResult when the server reports that the album owner canceled. From then on
     * scheduleBitmaps stops new work and tryResume only offers to exit.
     */
    public boolean canceledRemotely;
    public boolean isRtl;
    public boolean opSucceeded;
    public ArrayList<BitmapPage> bitmapPages;
    /**
     * Disposables of running uploads or archive writes, keyed by page index. Entries are removed
     * in onUploadResult and all are disposed by cancelUploads.
     */
    public final HashMap<Integer, Disposable> inFlightUploads = new HashMap<>();
    public Handler handler;
    /**
     * One-shot task posted with a 1000 ms delay. onTimerTick posts it again only while
     * scheduleBitmaps reports work in progress.
     */
    public Runnable timerTask;

    public Disposable treeRequest;
    /**
     * Holds the running notify request or, in archive mode, the zip job. exitProcess treats a
     * non-null value as "final step already running".
     */
    public Disposable notifyRequest;

    /**
     * Must be called before the fragment is created, because onCreate reads the params from the
     * arguments bundle without a null check.
     */
    public void setParams(SnapshotsProcessParams params) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAMS, params);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Loggy.debug(TAG, "onCreate");
        fileStore = getApp().getFileManager();
        jpegQuality = 90;
        params = (SnapshotsProcessParams) getArguments().getSerializable(ARG_PARAMS);
        // A Handler built with no Looper binds to the calling thread's looper, here the thread
        // that runs onCreate, so timer ticks run on that thread.
        handler = new Handler();
        timerTask = () -> {
            Loggy.debug(TAG, "timer tick");
            onTimerTick();
        };
        // A fresh operation gets a new cache item id and records now as its start, which
        // isWithinTimeLimit measures against.
        if(savedInstanceState == null) {
            opState = OpState.NONE;
            uploadFailed = false;
            opStartTime = new Date();
            canceledRemotely = false;
            opSucceeded = false;
            cacheItemId = UUID.randomUUID().toString();
            treeHash = null;
        } else {
            // On restore, opState is always reset to NONE, so onResume re-fetches the tree. The
            // restored tree hash and page seeds then decide in onTreeLoaded whether earlier
            // progress is kept.
            opState = OpState.NONE;
            canceledRemotely = savedInstanceState.getBoolean(SAVE_OP_STATE_ERR);
            opStartTime = (Date) savedInstanceState.getSerializable(SAVE_OP_START);
            canceledRemotely = savedInstanceState.getBoolean(SAVE_OP_CANCELED_REMOTE);
            opSucceeded = savedInstanceState.getBoolean(SAVE_OP_SUCCEEDED);
            cacheItemId = savedInstanceState.getString(SAVE_CACHE_ITEM_ID);
            isRtl = savedInstanceState.getBoolean(SAVE_IS_RTL);
            treeHash = (PageEditCacheItem.HashStamp) savedInstanceState.getSerializable(SAVE_TREE_HASH);
            ArrayList<BitmapPageSeed> seeds = (ArrayList<BitmapPageSeed>) savedInstanceState.getSerializable(SAVE_SEEDS);
            bitmapPages = new ArrayList<>();
            // params and isRtl are assigned above before this line, which matters because the seed
            // constructor reads params and, in archive mode, thumbFileName reads isRtl to find the
            // file.
            Optional.ofNullable(seeds).orElseGet(ArrayList::new).forEach(s -> bitmapPages.add(new BitmapPage(s)));
        }
        Loggy.debug(TAG, "onCreate: op.st: " + this.opState.id
                + " op.st.err: " + uploadFailed
                + " op.start:" + opStartTime
                + " ok: " + opSucceeded
                + " canceled.r: " + canceledRemotely
                + " flow : " + params.getFlowKind().code
                + " mode: " + params.getMode()
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.fragmentSnapshotsProcess, container, savedInstanceState);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle("\u200b");
    }

    @Override
    public void onPause() {
        Loggy.debug(TAG, "onPause: op.st: " + this.opState.id
                + " op.st.err: " + uploadFailed
                + " op.start:" + opStartTime
                + " ok: " + opSucceeded
                + " canceled.r: " + canceledRemotely
                + " flow : " + params.getFlowKind().code
                + " mode: " + params.getMode()
        );
        // Everything asynchronous is stopped while paused. cancelUploads moves active pages into
        // error states so that onResume can put them back through resetErrors.
        cancelNotifyRequest();
        cancelTreeRequest();
        cancelUploads();
        stopTimer();
        clearProgressCallback();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Loggy.debug(TAG, "onResume: op.st: " + this.opState.id
                + " op.st.err: " + uploadFailed
                + " op.start:" + opStartTime
                + " ok: " + opSucceeded
                + " canceled.r: " + canceledRemotely
                + " flow : " + params.getFlowKind().code
                + " mode: " + params.getMode()
        );
        // Resumes according to the phase reached. TREE and SNAPSHOTS pass uploadFailed to
        // tryResume, so a resume after a failure asks the user first, while a plain pause and
        // resume continues by itself.
        switch (opState) {
            case NONE: {
                Loggy.debug(TAG, "onResume: start operation - op.st: " + this.opState.id
                        + " op.st.err: " + uploadFailed
                        + " op.start:" + opStartTime
                        + " ok: " + opSucceeded
                        + " canceled.r: " + canceledRemotely
                        + " flow : " + params.getFlowKind().code
                        + " mode: " + params.getMode()
                );
                // Records the running operation's params in settings. exitProcess writes null
                // there when the operation ends.
                getApp().getSettings().snapshotsOp.write(params);
                startTreeRequest();
            } break;
            case TREE: {
                tryResume(() -> {
                        Loggy.debug(TAG, "onResume: restart getting tree - op.st: " + this.opState.id
                                + " op.st.err: " + uploadFailed
                                + " op.start:" + opStartTime
                                + " ok: " + opSucceeded
                                + " canceled.r: " + canceledRemotely
                                + " flow : " + params.getFlowKind().code
                                + " mode: " + params.getMode()
                        );
                        startTreeRequest();
                    }, uploadFailed);
            } break;
            case SNAPSHOTS: {
                tryResume(() -> {
                        Loggy.debug(TAG, "onResume: restart snapshots - op.st: " + this.opState.id
                                + " op.st.err: " + uploadFailed
                                + " op.start:" + opStartTime
                                + " ok: " + opSucceeded
                                + " canceled.r: " + canceledRemotely
                                + " flow : " + params.getFlowKind().code
                                + " mode: " + params.getMode()
                        );
                        // resetErrors turns pages that onPause left in RENDER_ERROR or
                        // UPLOAD_ERROR back into NONE or BITMAP_CREATED and restarts scheduling
                        // and the timer.
                        resetErrors();
                    }, uploadFailed);
            } break;
            case NOTIFIED:
            case NOTIFY: {
                // A notify or zip step that was interrupted goes back through exitProcess. In
                // NOTIFY it starts the step again when notifyRequest is empty, and in NOTIFIED it
                // finishes straight away.
                exitProcess(false);
            } break;

        }
        getApp().getAnalytics().trackScreen("Snapshots Processing");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Loggy.debug(TAG, "onSaveInstanceState: op.st: " + this.opState.id
                + " op.st.err: " + uploadFailed
                + " op.start: " + opStartTime
                + " ok: " + opSucceeded
                + " canceled.r: " + canceledRemotely
                + " flow : " + params.getFlowKind().code
                + " mode: " + params.getMode()
        );
        outState.putString(SAVE_OP_STATE, opState != null ? opState.id : null);
        outState.putSerializable(SAVE_OP_START, opStartTime);
        outState.putBoolean(SAVE_OP_CANCELED_REMOTE, canceledRemotely);
        outState.putBoolean(SAVE_OP_SUCCEEDED, opSucceeded);
        outState.putString(SAVE_CACHE_ITEM_ID, cacheItemId);
        outState.putBoolean(SAVE_IS_RTL, isRtl);

        // Bitmaps and JPEG bytes are not saved. Each page is reduced to index and state, and the
        // seed constructor decides on restore what can be kept.
        ArrayList<BitmapPageSeed> seeds = new ArrayList<>();
        Optional.ofNullable(bitmapPages).orElseGet(ArrayList::new).forEach(bp -> {
            Loggy.debug(TAG, "save bp i=" + bp.getIndex() + "s = " + bp.state.name());

            seeds.add(bp.toSeed());
        });
        outState.putSerializable(SAVE_SEEDS, seeds);
        // The current hash of the loaded tree lets onTreeLoaded, after a restore, throw away saved
        // page states if the tree has changed. It is null if no tree was loaded yet.
        outState.putSerializable(SAVE_TREE_HASH, cacheItem != null ? cacheItem.getHashStampNow() : null);
    }

    @Override
    public boolean onBackPressed2() {
        Loggy.debug(TAG, "onBackPressed: op.st: " + this.opState.id
                + " op.st.err: " + uploadFailed
                + " op.start: " + opStartTime
                + " ok: " + opSucceeded
                + " canceled.r: " + canceledRemotely
                + " flow : " + params.getFlowKind().code
                + " mode: " + params.getMode()
        );
        // Once NOTIFIED, back leaves at once. In any earlier phase the user must confirm, and
        // confirming exits explicitly, which makes exitProcess record the operation as not
        // succeeded.
        if (opState == OpState.NOTIFIED) {
            exitProcess(true);
        } else {
            showDialog(getString(StringIds.snapshotsCancelQuestion),
                    null,
                    null,
                    0,
                    getString(StringIds.snapshotsCancelConfirm),
                    getString(StringIds.snapshotsCancelDismiss),
                    () -> exitProcess(true),
                    null,
                    null,
                    false
            );
        }
        // Always returns true, so back is consumed here in every phase.
        return true;
    }

    public final void cancelUploads() {
        // Disposing drops the pending callbacks, so onUploadResult is not called for these pages;
        // their states are corrected just below.
        inFlightUploads.forEach((index, uploadRequest) -> uploadRequest.dispose());
        inFlightUploads.clear();
        Optional.ofNullable(bitmapPages).orElseGet(ArrayList::new).forEach(bp ->{
            // Pages still rendering are marked failed and their image loads canceled by page key.
            // The render callback only acts on RENDER_STARTED, so a late result after this is
            // ignored.
            if(bp.state == BitmapState.RENDER_STARTED
                    || bp.state == BitmapState.RENDER_ERROR) {
                bp.setState(BitmapState.RENDER_ERROR);
                getApp().getImageLoaderManager().cancelByTag(bp.getKey());
            } else if(bp.state == BitmapState.UPLOAD_STARTED) {
                bp.setState(BitmapState.UPLOAD_ERROR);
            }
        });
    }

    /**
     * Fetches the page tree for this operation's cache item. On failure, tryResume with fail=true
     * offers a retry unless the owner canceled or the ten-minute limit has passed.
     */
    private void startTreeRequest() {
        opState = OpState.TREE;
        uploadFailed = false;
        treeRequest = getMainActivity().getPageEditCache().getCacheItem(
                cacheItemId,
                params.getEventToken(),
                true,
                null
        ).subscribe(t -> {
            treeRequest = null;
            Loggy.debug(TAG, "startGetFlipBookTreeRequest: got tree");
            onTreeLoaded(t);
        }, e -> {
            treeRequest = null;
            uploadFailed = true;
            reportError(ErrorUIType.LOG, RequestType.GET_DATA, null, null, e);
            Loggy.debug(TAG, "startGetFlipBookTreeRequest: failed");
            tryResume(() -> {
                    Loggy.debug(TAG, "startGetFlipBookTreeRequest: restart");
                    startTreeRequest();
                }, true);
        });
    }

    private void cancelTreeRequest() {
        if (treeRequest != null) {
            treeRequest.dispose();
            treeRequest = null;
        }
    }

    /**
     * Takes the loaded tree, sets the reading direction used by thumbFileName, and starts the
     * snapshot phase. The first timer tick comes one second later.
     */
    public final void onTreeLoaded(PageEditCacheItem cacheItem) {
        this.cacheItem = cacheItem;
        this.isRtl = this.cacheItem.getAlbumInfo().isRtl();
        // Saved pages are kept unless none were saved or the tree changed since they were saved
        if(bitmapPages == null || bitmapPages.isEmpty()
                || (treeHash != null && !treeHash.equals(this.cacheItem.getHashStampNow()))) {
            // One page per tree page, numbered 0 to size-1. List position equals index, which
            // onUploadResult relies on when it looks pages up by index.
            this.bitmapPages = IntStream.range(0, this.cacheItem.getTreeData().getPages().size())
                    .mapToObj(i -> new BitmapPage(i))
                    .collect(Collectors.toCollection(ArrayList::new));
        }
        opState = OpState.SNAPSHOTS;
        uploadFailed = false;
        // Passes pages × 1000 as the progress total, for example 12 pages give 12000, and the
        // current completed-or-failed fraction.
        updateProgress(bitmapPages.size(), computeProgress());
        startTimer();
    }

    /**
     * Puts each failed page back one step (upload error to BITMAP_CREATED, render error to NONE).
     * It then schedules immediately rather than waiting for a tick, and restarts the timer.
     */
    public final void resetErrors() {
        uploadFailed = false;
        Optional.ofNullable(bitmapPages).orElseGet(ArrayList::new).forEach(bp -> {
            if(bp.state == BitmapState.UPLOAD_ERROR) {
                bp.setState(BitmapState.BITMAP_CREATED);
            }
            else if(bp.state == BitmapState.RENDER_ERROR) {
                bp.setState(BitmapState.NONE);
            }
        });
        scheduleBitmaps();
        updateProgress(bitmapPages.size(), computeProgress());
        startTimer();
    }

    /**
     * Fraction of pages that have finished, successfully or not. Example: 10 pages with 6
     * completed, 1 upload error and 1 render error give 0.8.
     */
    private float computeProgress() {
        return (float) bitmapPages.stream().filter(bp ->
                bp.state == BitmapState.UPLOAD_COMPLETED
                || bp.state == BitmapState.UPLOAD_ERROR
                || bp.state == BitmapState.RENDER_ERROR).count()
                / bitmapPages.size();
    }

    /**
     * Periodic driver. It stops silently when the view is gone, with nothing re-posted, and
     * onResume is then relied on to restart.
     */
    private void onTimerTick() {
        View root = getView();
        if (root == null) return;
        RoundProgress views = root.findViewById(IdRes.snapshotsProgress);
        // Advances work first, so the progress and the finished check below reflect pages started
        // or retried on this tick.
        boolean inProgress = scheduleBitmaps();
        float progress = computeProgress();
        Loggy.debug(TAG, "onTimer: in.p: " + inProgress + " render progress: " + progress);
        if (inProgress) {
            views.setProgress(progress);
            startTimer();
        } else {
            views.stop();
            boolean hasErrors = hasErrors();
            Loggy.debug(TAG, "onTimer: reached op.st: " + this.opState.id
                    + " op.st.err: " + uploadFailed
                    + " op.start: " + opStartTime
                    + " ok: " + opSucceeded
                    + " canceled.r: " + canceledRemotely
                    + " has.err: " + hasErrors
                    + " flow : " + params.getFlowKind().code
                    + " mode: " + params.getMode()
            );
            // All retries are used up with some pages still failed, so the user is asked whether
            // to retry everything through resetErrors, unless remote cancel or the time limit ends
            // it first.
            if (hasErrors) {
                uploadFailed = true;
                tryResume(this::resetErrors, true);
            } else {
                // Clean finish. exitProcess(false) from SNAPSHOTS with no failure records success.
                exitProcess(false);
            }
        }
    }

    // Starts up to three renders, uploads rendered pages and retries failed ones;
    // returns true while work is still in progress.
    public final boolean scheduleBitmaps() {
        // Used as the retry budget a page gets when its render or upload starts. The concurrency
        // cap of three is written inline below.
        final int maxTasks = 2;
        // Counts pages that have started and not completed: active work, created bitmaps and
        // failed pages alike. Failed pages therefore also use up the cap on new renders.
        IntSupplier pendingCounter = () -> (int) bitmapPages.stream().filter(bp ->
                bp.state != BitmapState.NONE && bp.state != BitmapState.UPLOAD_COMPLETED
        ).count();
        IntSupplier errorCounter = () -> (int) bitmapPages.stream().filter(bp ->
                bp.state == BitmapState.RENDER_ERROR || bp.state == BitmapState.UPLOAD_ERROR
        ).count();

        // After a remote cancel, every page's retries go to 0 and pages not yet started are marked
        // failed. Only work already running can still finish, and the retry pass below cannot
        // restart anything.
        if (canceledRemotely) {
            bitmapPages.forEach(bp -> {
                bp.retries = 0;
                if (bp.state == BitmapState.NONE) {
                    bp.setState(BitmapState.RENDER_ERROR);
                } else if (bp.state == BitmapState.BITMAP_CREATED) {
                    bp.setState(BitmapState.UPLOAD_ERROR);
                }
            });
        }
        int[] pendingCnt = { pendingCounter.getAsInt() };
        bitmapPages.forEach(bp -> {
            // Example with 10 pages all NONE: the count starts at 0, so pages 0, 1 and 2 begin
            // rendering and the rest wait. With 3 failed pages and 7 NONE pages, nothing new
            // starts until those failures are retried or reset.
            if (bp.state == BitmapState.NONE && pendingCnt[0] < 3) {
                ++pendingCnt[0];
                bp.retries = maxTasks;
                bp.view = renderPage(cacheItem.getTreeData().getPages().get(bp.getIndex()),
                        cacheItem.getSnapshotHeight(),
                        bp
                );
            } else if (bp.state == BitmapState.BITMAP_CREATED) {
                // Created bitmaps start uploading right away, with no limit, and the disposable is
                // kept so cancelUploads can stop it.
                bp.retries = maxTasks;
                bp.setState(BitmapState.UPLOAD_STARTED);
                inFlightUploads.put(bp.getIndex(), startBitmapTask(bp));
            }
        });
        // Pages started but neither completed nor failed. While any exist the method returns true
        // and retries wait, so a retry only happens once the current round has settled.
        int missingCount = pendingCounter.getAsInt() - errorCounter.getAsInt();
        if (missingCount > 0) {
            return true;
        }
        // Since failed pages are counted inside the pending count, the value here is 0. Up to
        // three failed pages with retries left are restarted.
        int[] missingCount2 = { missingCount };
        bitmapPages.forEach(bp -> {
            if (missingCount2[0] < 3) {
                if (bp.state == BitmapState.RENDER_ERROR) {
                    // A page starts with retries 2, so a render that keeps failing is tried three
                    // times in all. resetErrors gives it a fresh budget by sending it back through
                    // NONE or BITMAP_CREATED.
                    if (bp.retries > 0) {
                        bp.retries--;
                        ++missingCount2[0];
                        bp.view = renderPage(cacheItem.getTreeData().getPages().get(bp.getIndex()),
                                cacheItem.getSnapshotHeight(),
                                bp
                        );
                    }
                } else if (bp.state == BitmapState.UPLOAD_ERROR) {
                    if (bp.retries > 0) {
                        bp.retries--;
                        ++missingCount2[0];
                        Disposable req = startBitmapTask(bp);
                        bp.setState(BitmapState.UPLOAD_STARTED);
                        inFlightUploads.put(bp.getIndex(), req);
                    }
                }
            }
        });
        // False means nothing is running and nothing could be retried, so onTimerTick ends the
        // snapshot phase.
        return missingCount2[0] > 0;
    }

    /**
     * False for a missing or empty page list. Otherwise true if any page ended in a render or
     * upload failure.
     */
    public final boolean hasErrors() {
        return !(bitmapPages == null || bitmapPages.size() == 0) && bitmapPages.stream().anyMatch(bp ->
                bp.state == BitmapState.UPLOAD_ERROR || bp.state == BitmapState.RENDER_ERROR
        );
    }

    /**
     * Requires the fragment's view to exist, because getView() is used without a null check.
     */
    public final void updateProgress(int total, float progress) {
        RoundProgress progressView = getView().findViewById(IdRes.snapshotsProgress);
        progressView.start(total * 1000L);
        progressView.setProgress(progress);
    }

    /**
     * Removes the progress view's finish runnable on pause. Like updateProgress, it needs the
     * view.
     */
    private void clearProgressCallback() {
        ((RoundProgress) getView().findViewById(IdRes.snapshotsProgress)).setFinishRunnable(null);
    }

    private void startTimer() {
        Loggy.debug(TAG, "startTimer");
        // Posts a single tick. Each tick decides whether to post the next one, so this is not a
        // repeating timer.
        handler.postDelayed(timerTask, 1000);
    }

    private void stopTimer() {
        Loggy.debug(TAG, "stopTimer");
        handler.removeCallbacks(timerTask);
    }

    /**
     * Marks the page as rendering and builds its off-screen view. The listener may fire later, and
     * a page only becomes BITMAP_CREATED when content has loaded and the render tracker has not
     * canceled its key.
     */
    public final PercentFrameLayoutExt renderPage(FlipPage page, int snapshotHeight, BitmapPage bp) {
        int height = snapshotHeight;
        // A snapshot height of 0 falls back to 400, the same default that compressBitmap logs.
        if (height == 0)
            height = 400;
        bp.setState(BitmapState.RENDER_STARTED);
        return createRenderedView(cacheItem, page, null, bp.getIndex(), height, bp.getKey(), (success, loaded) -> {
            // Callbacks count only while the page is still RENDER_STARTED, so results arriving
            // after cancelUploads or a retry has changed the state are dropped. A success with
            // loaded=false leaves the page rendering until a later callback.
            if (success && bp.state == BitmapState.RENDER_STARTED) {
                if (loaded && !getApp().getRenderTracker().isCanceled(bp.getKey())) {
                    onBitmapRendered(bp);
                }
            } else if (bp.state == BitmapState.RENDER_STARTED) {
                bp.setState(BitmapState.RENDER_ERROR);
            }
        }, getMainActivity().getPageEditor(), getContext());
    }

    /**
     * Builds a page view that is fully measured and laid out but never attached to a window. Index
     * 0 is treated as the cover, and a null visibleRect means the whole page.
     */
    public static PercentFrameLayoutExt createRenderedView(PageEditCacheItem cacheItem,
                                                           FlipPage page,
                                                           PageItemRect visibleRect,
                                                           int snapshotIndex,
                                                           int snapshotHeight,
                                                           String bitmapKey,
                                                           PageLayoutConstructor.ChangeListener listener,
                                                           PageLayoutConstructor layoutConstructor, Context context) {
        boolean isCover = snapshotIndex == 0;
        PageItemRect fullPageRect =
                visibleRect == null
                        ? new PageItemRect(0.0, 0.0, page.getWidth(), page.getHeight())
                        : visibleRect;
        int softHeight = snapshotHeight;
        PageLayoutConstructor.PageLayoutParams layoutParams = PageLayoutConstructor.PageLayoutParams
                .createSimple(context, cacheItem, isCover, bitmapKey, listener);
        PercentFrameLayoutExt view = new PercentFrameLayoutExt(context);
        view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        // Width comes from height times the rect's aspect ratio. For example, a height of 400 and
        // a ratio of 2.0 give a view 800 wide.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                (int) (softHeight * fullPageRect.toSize().getAspectRatio()),
                softHeight
        ));
        // Layout runs left to right while text direction follows the first strong character, so
        // RTL text still reads correctly inside a page laid out the same way every time.
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        view.setBackgroundColor(context.getColor(ColorRes.snapshotBackground));
        layoutConstructor.createPageLayoutNoHoles(
                layoutParams,
                view,
                page,
                fullPageRect,
                view.getLayoutParams().width
        );
        // An exact measure and layout give the detached view real width and height. Without them
        // getWidth/getHeight stay 0 and Bitmap.createBitmap in captureViewBitmap throws on zero
        // size.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, View.MeasureSpec.EXACTLY)
        );
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    /**
     * Captures the view into a bitmap, drops the view reference, and schedules at once so the
     * upload starts without waiting for the next tick.
     */
    public final void onBitmapRendered(BitmapPage bp) {
        bp.bitmap = captureViewBitmap(bp.view);
        bp.view = null;
        bp.setState(BitmapState.BITMAP_CREATED);
        scheduleBitmaps();
    }

    /**
     * Archive mode writes to local storage and every other mode uploads. Both report back through
     * onUploadResult.
     */
    public final Disposable startBitmapTask(BitmapPage bp) {
            if (params.getMode() == FlowGoBasket.Mode.ARCHIVE)
                return saveSnapshotToArchive(bp);
            else
                return uploadSnapshot(bp);
    }

    /**
     * Writes the page's JPEG to filesDir/album_archives/files/<opId>/<thumb name>, the same path
     * loadBitmapFromArchive reads and zipArchive packs. Compression and the write run on the io
     * scheduler and the result arrives on the main thread.
     */
    public final Disposable saveSnapshotToArchive(BitmapPage bp) {
        String fileName = thumbFileName(bp.getIndex());
        File rootDir = new File(getApp().getFilesDir(), "album_archives");
        File filesRoot = new File(rootDir, "files");
        File thumbDir = new File(filesRoot, params.getOpId());
        File thumbFile = new File(thumbDir, fileName);
        return io.reactivex.rxjava3.core.Single.just(bp).flatMap(p -> {
            // An IOException from compression, or any exception from the write, goes to the error
            // handler and is reported as a failed page.
            byte[] data = compressBitmap(p);
            thumbDir.mkdirs();
            fileStore.writeBinaryFile(thumbFile.getAbsolutePath(), data);
            return io.reactivex.rxjava3.core.Single.just(true);
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.mainThread())
                .subscribe(is -> {
                    Loggy.debug(TAG, "doSaveSnapshot: is.ok: " + is);
                    onUploadResult(bp, is, null, null);
                }, e -> {
                    Loggy.debug(TAG, "doSaveSnapshot: exc: " + e);
                    onUploadResult(bp, false, null, e);
                });
    }

    /**
     * Uploads one page as a full spread named by thumbFileName. Compression happens when the
     * Single is subscribed, and the server's error message is passed on so onUploadResult can
     * detect a remote cancel.
     */
    public final Disposable uploadSnapshot(SnapshotsProcessFragment.BitmapPage bp) {
        return io.reactivex.rxjava3.core.Single.just(bp).flatMap(p ->
            getApp().getProtocol().uploadSpreadSnapshot(
                params.getEventToken(),
                params.getOrderId(),
                params.getOpId(),
                params.getFlowKind(),
                params.isUseSnapshotsCookie(),
                p.getIndex(),
                LupaGroupaProtocol.SpreadSide.FULL,
                thumbFileName(p.getIndex()),
                compressBitmap(p)
            ).retryWhen(new Observable.RetryPolicy(Schedulers.mainThread(),2, 1000L, 10))
        ).observeOn(Schedulers.mainThread()).subscribe(response -> {
            Loggy.debug(TAG, "doUploadSnapshot: is.ok: " + response.isSuccess() +
                    " err: " + response.getErrorMessage());
            onUploadResult(bp, response.isSuccess(), response.getErrorMessage(), null);
        }, e -> {
            Loggy.debug(TAG, "doUploadSnapshot: exc: " + e);
            onUploadResult(bp, false, null, e);
        });
    }

    /**
     * Compresses at most once per page. The JPEG is cached in jpegData and the bitmap released, so
     * later retries reuse the bytes. If jpegData is null, bitmap must not be null.
     */
    public final byte[] compressBitmap(BitmapPage p) throws IOException {
        if(p.jpegData != null) {
            return p.jpegData;
        }
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            p.bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, bos);
            p.jpegData = bos.toByteArray();
            Loggy.debug(TAG, "uploadSnapshot: idx: " + p.index
                    + " img: " + p.bitmap.getWidth() + "x" + p.bitmap.getHeight()
                    + " data.sz: " + p.jpegData.length
                    + " jpeg.q: " + jpegQuality
                    + " snap.h: " + cacheItem.getSnapshotHeight()
                    + " def.snap.h: 400"
            );
            // The bitmap is no longer needed once the bytes exist, and releasing it keeps only one
            // copy per page in memory.
            p.bitmap = null;
        } finally {
            if (bos != null)
                bos.close();
        }
        return p.jpegData;
    }

    /**
     * Index 0 is the cover. Index i ≥ 1 is the spread of pages (i-1)*2 and (i-1)*2+1, each padded
     * to three digits, with the order reversed for right-to-left albums.
     */
    public final String thumbFileName(int index) {
        String fileName;
        if (index == 0) {
            fileName = "thumb_cover.jpg";
        } else {
            DecimalFormat placeFormat = new DecimalFormat("000");
            // Example: index 3 gives pages 4 and 5, so "thumb_004_005.jpg" for left to right and
            // "thumb_005_004.jpg" for right to left.
            int leftPage = (index - 1) * 2;
            int rightPage = leftPage + 1;
            int firstPage;
            int secondPage;
            if(isRtl) {
                firstPage = rightPage;
                secondPage = leftPage;
            } else {
                firstPage = leftPage;
                secondPage = rightPage;
            }
            fileName = "thumb_"
                    + placeFormat.format(firstPage)
                    + "_"
                    + placeFormat.format(secondPage)
                    + ".jpg";
        }
        return fileName;
    }

    public static Bitmap captureViewBitmap(View view) {
        // The view must already be laid out with a non-zero size, as createRenderedView ensures.
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        view.draw(canvas);
        return bmp;
    }

    /**
     * Finishes a page's upload or save. A failure carrying the owner-canceled code also stops all
     * further work through canceledRemotely. The page is looked up by index, which relies on list
     * position equaling index.
     */
    public final void onUploadResult(BitmapPage bp, boolean success, String errorMessage, Throwable exc) {
        if (!success && TextUtils.equals(errorMessage, "ERROR_CANCELED_BY_ALBUM_OWNER")) {
            canceledRemotely = true;
        }
        if(bitmapPages != null) {
            bitmapPages.get(bp.getIndex()).finishUpload(success);
            inFlightUploads.remove(bp.getIndex());
            // Schedules straight away so that free slots and failures are handled without waiting
            // for the timer.
            scheduleBitmaps();
        }
    }

    /**
     * Moves the operation to its end and is safe to call again. The first call out of NONE, TREE
     * or SNAPSHOTS fixes opSucceeded, and later calls in NOTIFY go no further while notifyRequest
     * is set. It does nothing while there is no view.
     */
    public final void exitProcess(boolean explicit) {
        Loggy.debug(TAG, "stopProcessAndExit: closeCheckout: " + explicit
                        + " has.v: " + (getView() != null)
                        + " op.st: " + this.opState.id
                        + " op.st.err: " + uploadFailed
                        + " op.start: " + opStartTime
                        + " op.ok: " + opSucceeded
                        + " canceled.r: " + canceledRemotely
                        + " flow : " + params.getFlowKind().code
                        + " mode: " + params.getMode()
                );
        if(getView() != null) {
            if (opState == OpState.NONE || opState == OpState.TREE || opState == OpState.SNAPSHOTS) {
                // Success requires an automatic finish (not explicit) of the snapshot phase with
                // no failure. An explicit quit, or a quit during the tree fetch, always counts as
                // failure.
                opSucceeded = !explicit && opState == OpState.SNAPSHOTS && !uploadFailed;
                opState = OpState.NOTIFY;
                uploadFailed = false;
            }
            if(opState == OpState.NOTIFY) {
                if (notifyRequest != null) {
                    return;
                } else if (params.getMode() == FlowGoBasket.Mode.ARCHIVE) {
                    // A successful archive run logs page timings and zips the files, and
                    // onZipFinished completes it. A failed archive run skips the zip and finishes
                    // at once.
                    if (opSucceeded) {
                        logBitmapTimes();
                        zipArchive();
                        return;
                    } else {
                        opState = OpState.NOTIFIED;
                    }
                } else if (params.getFlowKind() == FlowGoBasket.FlowKind.V3
                        || params.getFlowKind() == FlowGoBasket.FlowKind.V4
                        || opSucceeded) {
                    // V3 and V4 flows always notify the server, whether or not the run succeeded.
                    // Other flows notify only on success and otherwise finish without a request.
                    startNotifyCompletion();
                    return;
                } else {
                    opState = OpState.NOTIFIED;
                }
            }
            Loggy.debug(TAG, "stopProcessAndExit: now - ok: " + opSucceeded);
            // The running-operation record written in onResume is cleared here, on the single path
            // that reports the end to the screen manager.
            getApp().getSettings().snapshotsOp.write(null);
            // The last argument is false only for a successful, non-explicit, non-archive run. In
            // every other case it is true.
            getScreenManager().onSnapshotsProcessFinished(
                    this,
                    params,
                    !(opSucceeded && !explicit && params.getMode() != FlowGoBasket.Mode.ARCHIVE)
            );
        }
    }

    /**
     * Sends the closing request. V3 and V4 report the success flag through
     * notifySnapshotsProcessed, and other flows send the cover request. Either way onNotified is
     * reached from doFinally.
     */
    public final void startNotifyCompletion() {
        opState = OpState.NOTIFY;
        uploadFailed = false;
        Loggy.debug(TAG, "startNotifyCompletionRequest: op.st: " + this.opState.id
                + " op.st.err: " + uploadFailed
                + " op.start: " + opStartTime
                + " op.ok: " + opSucceeded
                + " canceled.r: " + canceledRemotely
                + " flow : " + params.getFlowKind().code
                + " mode: " + params.getMode()
        );
        if (params.getFlowKind() == FlowGoBasket.FlowKind.V3 || params.getFlowKind() == FlowGoBasket.FlowKind.V4) {
            notifyRequest = wrapRequest(true,
                    ErrorUIType.LOG,
                    RequestType.SEND_DATA,
                    buildNotifyRequest(
                            opSucceeded,
                            params,
                            getApp().getProtocol()
                    ),
                    resp -> {
                        Loggy.debug(TAG, "startNotifyCompletionRequest[srverr]: [" + params.getEventToken() + "]"
                                        + " code: " + resp.getErrorMessage()
                                        + " op.st: " + this.opState.id
                                        + " op.st.err: " + uploadFailed
                                        + " op.start: " + opStartTime
                                        + " op.ok: " + opSucceeded
                                        + " canceled.r: " + canceledRemotely
                                        + " flow: " + params.getFlowKind().code
                                        + " mode: " + params.getMode()
                        );
                        // A server-side error marks the run as failed, and onNotified uses that to
                        // show an error or exit explicitly.
                        uploadFailed = true;
                        return Single.never();
                    },
                    err -> {
                        Loggy.debugThrowable(TAG, "startNotifyCompletionRequest[neterr]: [" + params.getEventToken() + "]"
                                        + " op.st: " + this.opState.id
                                        + " op.st.err: " + uploadFailed
                                        + " op.start: " + opStartTime
                                        + " op.ok: " + opSucceeded
                                        + " canceled.r: " + canceledRemotely
                                        + " flow: " + params.getFlowKind().code
                                        + " mode: " + params.getMode()
                                ,
                                err
                        );
                        uploadFailed = true;
                        return Single.never();
                    }
            ).doOnSuccess((reply) -> {
                Loggy.debug(TAG, "startNotifyCompletionRequest[done]: [" + params.getEventToken() + "]"
                        + " op.st: " + this.opState.id
                        + " op.st.err: " + uploadFailed
                        + " op.start: " + opStartTime
                        + " op.ok: " + opSucceeded
                        + " canceled.r: " + canceledRemotely
                        + " flow: " + params.getFlowKind().code
                        + " mode: " + params.getMode()
                );
            }).doFinally(() -> {
                // Clearing the handle first means exitProcess, when onNotified calls it, no longer
                // sees a request in flight.
                notifyRequest = null;
                Loggy.debug(TAG, "startNotifyCompletionRequest[complete]: [" + params.getEventToken() + "]"
                        + " op.st: " + this.opState.id
                        + " op.st.err: " + uploadFailed
                        + " op.start: " + opStartTime
                        + " op.ok: " + opSucceeded
                        + " canceled.r: " + canceledRemotely
                        + " flow: " + params.getFlowKind().code
                        + " mode: " + params.getMode()
                );
                onNotified();
            }).subscribe();
        } else {
            notifyRequest = wrapRequest(true,
                    ErrorUIType.LOG,
                    RequestType.SEND_DATA,
                    FlowGoBasket.buildCoverRequest(
                            getApp().getProtocol(),
                            cacheItem,
                            params.getOpId(),
                            params.getFlowKind()
                    ),
                    resp -> {
                        Loggy.debug(TAG, "startNotifyCompletionRequest[srverr]: [" + params.getEventToken() + "]"
                                        + " code: " + resp.getErrorMessage()
                                        + " op.st: " + this.opState.id
                                        + " op.st.err: " + uploadFailed
                                        + " op.start: " + opStartTime
                                        + " op.ok: " + opSucceeded
                                        + " canceled.r: " + canceledRemotely
                                        + " flow: " + params.getFlowKind().code
                                        + " mode: " + params.getMode()
                        );
                        uploadFailed = true;
                        return Single.never();
                    },
                    err -> {
                        Loggy.debugThrowable(TAG, "startNotifyCompletionRequest[neterr]: [" + params.getEventToken() + "]"
                                        + " op.st: " + this.opState.id
                                        + " op.st.err: " + uploadFailed
                                        + " op.start: " + opStartTime
                                        + " op.ok: " + opSucceeded
                                        + " canceled.r: " + canceledRemotely
                                        + " flow: " + params.getFlowKind().code
                                        + " mode: " + params.getMode()
                                ,
                                err
                        );
                        uploadFailed = true;
                        return Single.never();
                    })
                    .doOnSuccess((reply) -> Loggy.debug(TAG, "startNotifyCompletionRequest[done]: [" + params.getEventToken() + "]"
                            + " op.st: " + this.opState.id
                            + " op.st.err: " + uploadFailed
                            + " op.start: " + opStartTime
                            + " op.ok: " + opSucceeded
                            + " canceled.r: " + canceledRemotely
                            + " flow: " + params.getFlowKind().code
                            + " mode: " + params.getMode()))
                    .doFinally(() -> {
                        notifyRequest = null;
                        Loggy.debug(TAG, "startNotifyCompletionRequest[conplete]: [" + params.getEventToken() + "]"
                                + " op.st: " + this.opState.id
                                + " op.st.err: " + uploadFailed
                                + " op.start: " + opStartTime
                                + " op.ok: " + opSucceeded
                                + " canceled.r: " + canceledRemotely
                                + " flow: " + params.getFlowKind().code
                                + " mode: " + params.getMode()
                        );
                        onNotified();
                    }).subscribe();
        }
    }

    /**
     * Builds the V3/V4 notification from the operation params and the success flag. It only
     * creates the request; the caller subscribes.
     */
    public static io.reactivex.rxjava3.core.Single<OptionalPayloadResponse> buildNotifyRequest(
            boolean succeeded,
            SnapshotsProcessParams params,
            LupaGroupaProtocol protocol
    ) {
        return protocol.notifySnapshotsProcessed(
                params.getEventToken(),
                params.getOrderId(),
                params.getOpId(),
                params.getSnapshotsCookie(),
                params.isUseSnapshotsCookie(),
                succeeded,
                params.getFlowKind()
        );
    }

    /**
     * Disposes and forgets the notify or zip job so that a later exitProcess in NOTIFY can start
     * it again.
     */
    public final void cancelNotifyRequest() {
        if (notifyRequest != null) {
            notifyRequest.dispose();
            notifyRequest = null;
        }
    }

    /**
     * Ends the notify step. Analytics are sent only for a successful run whose notify also
     * succeeded and whose flow is not V3, and the phase then becomes NOTIFIED.
     */
    public final void onNotified() {
        Loggy.debug(TAG, "onNotified: [" + params.getEventToken() + "]"
                        + " op.st: " + this.opState.id
                        + " op.st.err: " + uploadFailed
                        + " op.start: " + opStartTime
                        + " op.ok: " + opSucceeded
                        + " canceled.r: " + canceledRemotely
                        + " flow: " + params.getFlowKind().code
                        + " mode: " + params.getMode()
        );
        if (opSucceeded && !uploadFailed && params.getFlowKind() != FlowGoBasket.FlowKind.V3)
            FlowGoBasket.sendAnalytics(getApp().getAnalytics(), cacheItem, params.getOpId(), params.getFlowKind());
        opState = OpState.NOTIFIED;
        // The snapshots succeeded but the notify failed, so the user sees the failure message
        // before an explicit exit.
        if (uploadFailed && opSucceeded) {
            showDialog(getString(StringIds.snapshotsFailedMessage),
                    getString(StringIds.errorTitle),
                    null,
                    0,
                    getString(StringIds.okButton),
                    null,
                    () -> exitProcess(true),
                    null,
                    null,
                    false
            );
        } else {
            // With uploadFailed false this is a normal exit. True happens here only when
            // opSucceeded is false, and then the exit is explicit.
            exitProcess(uploadFailed);
        }
    }

    public final void logBitmapTimes() {
        for (SnapshotsProcessFragment.BitmapPage bp : bitmapPages)
            bp.logStateTimes();
    }

    /**
     * The operation may be resumed for ten minutes after opStartTime: started 9 minutes ago
     * passes, 11 minutes ago fails. A missing start time counts as expired.
     */
    public final boolean isWithinTimeLimit() {
        if (opStartTime == null)
            return false;
        return new Date().before(new Date(opStartTime.getTime() + 10 * 60 * 1000L));
    }

    /**
     * Decides how to continue after an interruption, in this order: a remote cancel or an expired
     * time limit only allows exiting, fail=true asks the user to retry or quit, and otherwise r
     * runs at once.
     */
    public final void tryResume(Runnable r, boolean fail) {
        if (canceledRemotely) {
            Loggy.debug(TAG, "tryResumeProcess: canceled by remote - op.st: " + this.opState.id
                    + " op.st.err: " + uploadFailed
                    + " op.start: " + opStartTime
                    + " ok: " + opSucceeded
                    + " canceled.r: " + canceledRemotely
                    + " flow : " + params.getFlowKind().code
                    + " mode: " + params.getMode()
                    );
            showDialog(getString(StringIds.snapshotsCanceledByOwner),
                    getString(StringIds.errorTitle),
                    null,
                    0,
                    getString(StringIds.okButton),
                    null,
                    () -> exitProcess(true),
                    null,
                    null,
                    false
            );
        } else if (!isWithinTimeLimit()) {
            Loggy.debug(TAG, "tryResumeProcess: no more time - op.st: " + this.opState.id
                    + " op.st.err: " + uploadFailed
                    + " op.start: " + opStartTime
                    + " ok: " + opSucceeded
                    + " canceled.r: " + canceledRemotely
                    + " flow : " + params.getFlowKind().code
                    + " mode: " + params.getMode()
            );
            showDialog(getString(StringIds.snapshotsFailedMessage),
                    getString(StringIds.errorTitle),
                    null,
                    0,
                    getString(StringIds.okButton),
                    null,
                    () -> exitProcess(true),
                    null,
                    null,
                    false
            );
        } else if (fail) {
            Loggy.debug(TAG, "tryResumeProcess: ask user - op.st: " + this.opState.id
                    + " op.st.err: " + uploadFailed
                    + " op.start: " + opStartTime
                    + " ok: " + opSucceeded
                    + " canceled.r: " + canceledRemotely
                    + " flow : " + params.getFlowKind().code
                    + " mode: " + params.getMode()
            );
            showDialog(getString(StringIds.snapshotsRetryQuestion),
                    getString(StringIds.errorTitle),
                    null,
                    0,
                    getString(StringIds.retryButton),
                    getString(StringIds.quitButton),
                    () -> {
                        Loggy.debug(TAG, "tryResumeProcess: user want to retry - op.st: " + this.opState.id
                                + " op.st.err: " + uploadFailed
                                + " op.start: " + opStartTime
                                + " ok: " + opSucceeded
                                + " canceled.r: " + canceledRemotely
                                + " flow : " + params.getFlowKind().code
                                + " mode: " + params.getMode()
                        );
                        r.run();
                    },
                    () -> {
                        Loggy.debug(TAG, "tryResumeProcess: user want to quit - op.st: " + this.opState.id
                                + " op.st.err: " + uploadFailed
                                + " op.start: " + opStartTime
                                + " ok: " + opSucceeded
                                + " canceled.r: " + canceledRemotely
                                + " flow : " + params.getFlowKind().code
                                + " mode: " + params.getMode()
                        );
                        exitProcess(true);
                    },
                    null,
                    false
            );
        } else {
            Loggy.debug(TAG, "tryResumeProcess: auto resume - op.st: " + this.opState.id
                    + " op.st.err: " + uploadFailed
                    + " op.start: " + opStartTime
                    + " ok: " + opSucceeded
                    + " canceled.r: " + canceledRemotely
                    + " flow : " + params.getFlowKind().code
                    + " mode: " + params.getMode()
            );
            r.run();
        }
    }

    /**
     * Packs filesDir/album_archives/files/<opId> into album_archives/zip/<opId>.zip on the io
     * scheduler. The job is stored in notifyRequest so exitProcess sees it as running and onPause
     * can cancel it.
     */
    public final void zipArchive() {
        opState = OpState.NOTIFY;
        uploadFailed = false;
        File rootDir = new File(getApp().getFilesDir(), "album_archives");
        File filesRoot = new File(rootDir, "files");
        File file = new File(filesRoot, params.getOpId());
        File zipRoot = new File(rootDir, "zip");
        File zipFile = new File(zipRoot, params.getOpId() + ".zip");
        notifyRequest = io.reactivex.rxjava3.core.Single.just(true).flatMap(p -> {
            zipRoot.mkdirs();
            SerializationUtil.zipDirectory(zipFile.getAbsolutePath(), file.getAbsolutePath());
            return io.reactivex.rxjava3.core.Single.just(true);
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.mainThread())
                .subscribe(is -> {
                Loggy.debug(TAG, "doZipItems: is.ok: " + is);
                onZipFinished(is, null, is ? zipFile.getAbsolutePath() : null);
            }, e -> {
                Loggy.debug(TAG, "doZipItems: exc: " + e);
                onZipFinished(false, e, null);
            });
    }

    /**
     * Ends an archive run. A failure shows an error and exits. A success offers to share the zip,
     * and either choice exits explicitly.
     */
    public final void onZipFinished(boolean is, Throwable throwable, String zipPath) {
        opState = OpState.NOTIFIED;
        uploadFailed = is;
        opSucceeded = is;
        if(!is) {
            showDialog(
                    "Something happened wrong while we were making snapshots for your book. Please try it again later or ask support.",
                    getString(StringIds.errorTitle),
                    null,
                    0,
                    getString(StringIds.okButton),
                    null,
                    () -> exitProcess(true),
                    null,
                    null,
                    false
            );
        } else {
            showDialog(
                    "We've prepared snapshots for your book. \nWould you like to send it?",
                    getString(StringIds.successTitle),
                    null,
                    0,
                    getString(StringIds.sendButton),
                    getString(StringIds.notNowButton),
                    () -> {
                        Loggy.debug(TAG, "onZipItemsComplete: send - [" + zipPath + "]");
                        try {
                            // The share target gets a content URI from the FileProvider with a
                            // temporary read grant, so it can open the zip without access to the
                            // app's files directory.
                            Uri path = FileProvider.getUriForFile(getMainActivity(),
                                    "il.co.eltevik.lupagroupa.loggy.archives",
                                    new File(zipPath));
                            Loggy.debug(TAG, "onZipItemsComplete: send - uri: [" + path + "]");
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                            shareIntent.setType("application/zip");
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(shareIntent, null);
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getMainActivity().startActivity(chooser);
                        } catch (Throwable exc2) {
                            Loggy.debugThrowable(TAG, "onZipItemsComplete: send - failed with exception - [" + zipPath + "]", exc2);
                        }
                        // Reached whether or not the share chooser could be started, because
                        // exceptions above are only logged.
                        exitProcess(true);
                    },
                    () -> exitProcess(true),
                    null,
                    false
            );
        }
    }

    /**
     * jpegData is stored even when decoding returns null. Null data throws on data.length, which
     * the catch turns into a false result.
     */
    public final boolean decodeBitmap(SnapshotsProcessFragment.BitmapPage bp, byte[] data) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bp.jpegData = data;
            bp.bitmap = bitmap;
        } catch (Exception e) {
            Loggy.error(TAG, "decodeBitmap fail to load " + e.getMessage());
        }
        return bitmap != null;
    }

    /**
     * Reads the JPEG that saveSnapshotToArchive wrote for this page's index and decodes it into
     * the page. It returns false when the file cannot be read or decoded.
     */
    public final boolean loadBitmapFromArchive(BitmapPage bp) {
        String fileName = thumbFileName(bp.getIndex());
        File rootDir = new File(getApp().getFilesDir(), "album_archives");
        File filesRoot = new File(rootDir, "files");
        File thumbDir = new File(filesRoot, params.getOpId());
        File thumbFile = new File(thumbDir, fileName);
        byte[] data = fileStore.readBinaryFileQuietly(thumbFile.getAbsolutePath());
        return decodeBitmap(bp, data);
    }
}
