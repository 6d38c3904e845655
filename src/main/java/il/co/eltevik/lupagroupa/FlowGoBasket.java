/*
 * Runs the steps that take one album into the basket: it sends anonymous users to sign-in, loads
 * the album, and then stops on an album still in progress, goes straight on when the album is
 * already in the basket, or loads the album's page-edit cache. From that cache it sends the user
 * back to the editor when a frozen session item or an empty container is found. Otherwise, once a
 * warning is accepted, it prepares checkout by the configured FlowKind: V4 creates a book order,
 * V3 renders, captures and uploads the cover, and V5 fetches print options. Each step stores its
 * result in a field and posts the next FlowCallback, so the steps run strictly in order and later
 * steps rely on album, cacheItem and frozenItem already being set. onDismiss reads traceFound,
 * album, kind and the stored order and op ids to choose the next screen.
 */
package il.co.eltevik.lupagroupa;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AlertDialog.Builder;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessFragment;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessParams;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.editor.PageEditCache;
import il.co.eltevik.lupagroupa.editor.PageEditCacheItem;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.OpIdResponse;
import il.co.eltevik.protocol.groupa.OrderResponse;
import io.reactivex.rxjava3.core.Scheduler;
import reactive.Single;
import app.net.response.ProtocolResponse;
import scheduling.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;

public class FlowGoBasket extends BaseFragment.Flow {
    //==================================================================================================================

    public enum FlowKind {
        //@formatter:off
        V3("V3 Flow", "v3", "v3"),
        V4("V4 Flow", "v4", "v4"),
        V5("V5 Flow", "v5", "v5");
        //@formatter:on

        //own

        public final String title;
        /**
         * Matched by fromCode and findByCode; protocolCode is matched only by findByProtocolCode.
         * Both hold the same string for each kind here, but the two lookups stay independent.
         */
        public final String code;
        public final String protocolCode;

        FlowKind(final String title,
                 final String code,
                 final String protocolCode) {
            this.title = title;
            this.code = code;
            this.protocolCode = protocolCode;
        }

        //static

        public static FlowKind[] getAll() {
            // Builds a new array on each call, in the same order as the declarations, so a caller
            // that changes the returned array does not affect other callers.
            return new FlowKind[] {
                    V3,
                    V4,
                    V5
            };
        }

        public static FlowKind fromCode(final String code,
                                        final FlowKind defaultKind) {
            // A null or unknown code falls back to the given default, so fromCode("v9", V4)
            // returns V4.
            return findByCode(code).orElse(defaultKind);
        }

        public static Optional<FlowKind> findByCode(final String code) {
            // TextUtils.equals accepts null, and a null code matches no kind because every kind
            // has a non-null code. The first match in declaration order wins.
            return Arrays.stream(values()).filter(kind -> TextUtils.equals(code, kind.code)).findFirst();
        }

        public static Optional<FlowKind> findByProtocolCode(final String protocolCode) {
            return Arrays.stream(values()).filter(kind -> TextUtils.equals(protocolCode, kind.protocolCode)).findFirst();
        }
    }

    //==================================================================================================================

    public enum Mode {
        ADD_BOOKS,
        ARCHIVE,
        GENERIC;

        //static

        public static Mode[] getAll() {
            // Builds a new array on each call, so callers can change it freely.
            return new Mode[] {
                    ADD_BOOKS,
                    ARCHIVE,
                    GENERIC
            };
        }
    }

    //==================================================================================================================

    @NonNull
    public final FlowCallback albumFallback = new FlowCallback() {
        @Override
        public void execute() {
            Loggy.error("FlowGoBasket", "mOnAlbum: [" + FlowGoBasket.this + "] - inBasket: " + album.isInBasket() + " accepted: " + accepted);

            // An album whose progress status is still in progress stops the flow at the duplicate
            // dialog. No callback is posted on that path, so onDismiss is not reached from here.
            if (album.getProgressStatusInfo(!fragment.getApp().getSettings().flipBookDebug.resolveEnabled(), null).isInProgress()) {
                showDuplicateDialogOf(FlowGoBasket.this);
            } else if (album.isInBasket()) {
                setFlowName("GoBasket: " + albumId + "#inBasket");
                // An album already in the basket skips the cache load and all dialogs. onDismiss
                // then opens the cart, or in ADD_BOOKS mode closes add-books.
                postCallback(callback);
            } else {
                // An album not yet in the basket needs its page tree, and treeCallback decides
                // from it once loadCacheItem has stored cacheItem and frozenItem.
                loadCacheItemOf(FlowGoBasket.this, treeCallback);
            }
        }
    };

    //==================================================================================================================

    @NonNull
    public final FlowCallback treeCallback;

    //==================================================================================================================

    @NonNull
    public final FlowCallback coverCallback;
    //==================================================================================================================

    @NonNull public FlowKind kind;
    /**
     * ADD_BOOKS makes onDismiss return to add-books instead of the cart. The mode is also passed
     * to onBasketFlowStopped and to the snapshots process params.
     */
    @NonNull public Mode mode;

    //--

    @NonNull
    public String albumId;

    //--

    @Nullable
    public String sessionId;
    /**
     * Null until loadCacheItem succeeds. treeCallback, requestCover and renderCover all
     * dereference it, so they must run after that load.
     */
    @Nullable
    public PageEditCacheItem cacheItem;
    /**
     * When set, treeCallback shows the session dialog, and onDismiss puts the item back into the
     * page-edit cache under sessionId before opening the editor.
     */
    @Nullable public PageEditCache.FrozenItem frozenItem;

    //--

    public boolean accepted;
    /**
     * coverLoaded and coverFailed together keep the render listener and the code after
     * createRenderedView from posting the callback twice or reacting after a failure.
     */
    public boolean coverLoaded;
    public boolean coverFailed;

    /**
     * Set when a frozen item or an empty container is found. onDismiss then opens the editor
     * instead of the cart or the snapshots process.
     */
    public boolean traceFound;
    /**
     * Holds the negated page index of the empty container, so page 3 is stored as -3. It stays 0
     * on the frozen-session path.
     */
    public int emptySlotIndex;

    //--

    @Nullable public EventInfo albumData;
    /**
     * Null until loadAlbum succeeds, and it stays null when start is called with an empty albumId.
     * onDismiss treats null like an album already in the basket.
     */
    public Album album;


    /**
     * Filled only on the V4 path. Its order id goes to the snapshots process, and onDismiss passes
     * null when it was never fetched.
     */
    @Nullable public OrderResponse.OrderItem coverResult;
    /**
     * Filled only on the V5 path. Its op id goes to the snapshots process, and it is null
     * otherwise.
     */
    @Nullable public OpIdResponse.OpIdData pageResult;

    //--

    @Nullable public View coverView;
    /**
     * Captured from coverView by coverCallback and compressed by uploadCover. resetState clears
     * it.
     */
    @Nullable public Bitmap cover;

    //==================================================================================================================

    @NonNull public Scheduler scheduler;

    /**
     * Left false by the constructor. Only when it is true does uploadCover install its server and
     * network error handlers.
     */
    public boolean reportErrors;

    //==================================================================================================================

    public FlowGoBasket(@Nullable final BaseFragment fragment, @NonNull final String albumId) {
        // Defaults to GENERIC, so onDismiss opens the cart rather than add-books.
        this(fragment, albumId, Mode.GENERIC);
    }

    public FlowGoBasket(@Nullable final BaseFragment fragment, @NonNull final String albumId, @NonNull final Mode mode) {
        // The flow name carries the checkout flow title when a fragment exists, for example
        // "GoBasketV4 Flow#GENERIC: " followed by the album id. It carries nothing there when the
        // fragment is null.
        super("GoBasket" + (fragment != null ? fragment.getApp().getSettings().checkoutFlow.read().title : "") + "#" + mode + ": " + albumId, fragment);

        //--

        final FlowGoBasket basket = this;
        treeCallback = () -> {
            Loggy.error("FlowGoBasket", "mOnTree: [" + this + "] - has.sess: " + (frozenItem != null) + " - accepted: " + accepted);

            // A frozen session item is checked first, so it takes precedence over empty containers
            // and over the warning.
            if (frozenItem != null) {
                traceFound = true;

                showSessionDialog(callback);
            } else {
                // Searches every page of the loaded tree with TraceScope.ALL. Only the holder that
                // is returned is used.
                final FlipTreeUtils.FlipItemHolder holder = FlipTreeUtils.findEmptyContainerHolder(cacheItem.getTreeData().getPages(), FlipTreeUtils.TraceScope.ALL);
                if (holder != null) {
                    traceFound = true;
                    // The negated index is passed unchanged to openEditor by onDismiss.
                    emptySlotIndex = - holder.getPageIndex();

                    showEmptySlotsDialog(callback);
                } else if (!accepted) {
                    // The warning re-posts treeCallback itself. Going through basket is needed
                    // because a lambda in the constructor cannot read the blank final field by its
                    // simple name before it is assigned.
                    showWarningDialog(basket.treeCallback);
                } else {
                    // Tracked each time this branch runs, which happens only after the warning is
                    // accepted and when no session or empty container was found.
                    fragment.getApp().getAnalytics().trackBookCheckoutIntent(
                            albumId,
                            album.getAlbumType(),
                            album.hasEpilog(),
                            album.hasEpilogQrCode(),
                            album.hasProlog(),
                            album.hasPrologQrCode()
                    );
                    if (kind == FlowKind.V3 || kind == FlowKind.V4) {
                        if (kind == FlowKind.V4) {
                            requestCover(callback);
                        } else {
                            // V3 renders the cover first, and coverCallback then captures and
                            // uploads it. coverCallback is read through basket for the same
                            // blank-final reason as treeCallback.
                            renderCover(basket.coverCallback);
                        }
                    } else {
                        // V5 only fetches print options; its op id is used later by onDismiss.
                        requestPageInfo(callback);
                    }
                }
            }
        };

        coverCallback = new FlowCallback() {
            @Override
            public void execute() {
                // coverView was built by renderCover, and its bitmap is stored before uploadCover
                // compresses it.
                setCover(FlowGoBasket.this, SnapshotsProcessFragment.captureViewBitmap(getCoverView(FlowGoBasket.this)));
                // The upload posts the flow's own callback when it is done, which ends the V3
                // path.
                uploadCoverOf(FlowGoBasket.this, callback);
            }
        };

        //--

        this.kind = (fragment != null ? fragment.getApp().getSettings().checkoutFlow.read() : FlowKind.V4);
        this.mode = mode;
        this.albumId = albumId;

        // A new id for each flow instance. It keys the page-edit cache load, tags the image
        // loaders of the cover render, and is handed to the editor.
        sessionId = UUID.randomUUID().toString();

        // The shared computation scheduler, used only for compressing the cover off the main
        // thread.
        scheduler = io.reactivex.rxjava3.schedulers.Schedulers.computation();

        reportErrors = false;
    }

    //==================================================================================================================

    private boolean showDuplicateDialog() {
        // Returning false means no dialog was shown.
        if (isDisposed()) return false;

        // This dialog never continues the flow. Its dismiss action only reports the stop to the
        // screen manager.
        return showDialogWithButtons(
                fragment.getString(StringIds.duplicate_title),
                fragment.getString(StringIds.duplicate_message),
                fragment.getString(StringIds.duplicate_ok),
                null,
                () -> {
                    if (isDisposed()) return;

                    Loggy.error("FlowGoBasket", "showErrorDuplicate:  ok");
                },
                null,
                () -> {
                    if (isDisposed()) return;

                    Loggy.error("FlowGoBasket", "showErrorDuplicate: - dismiss");
                    fragment.getScreenManager().onBasketFlowStopped(mode);
                }
        );
    }

    private boolean showWarningDialog(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        // The listeners are created before create(), so they reach the dialog through this
        // one-slot array, which is filled right after.
        @SuppressWarnings("ConstantConditions")
        @Nullable final AlertDialog[] dialogHolder = new AlertDialog[1];

        final Builder hlpBuilder = new Builder(fragment.getContext());
        hlpBuilder.setTitle(StringIds.warning_title);

        //--

        final View hlpCustomView = LayoutInflater.from(fragment.getContext()).inflate(LayoutIds.dialog_warning, null);

        final CheckBox hlpCheckBox = hlpCustomView.findViewById(ViewIds.warning_checkbox);
        // Clicking the checkbox forces it back to checked, so it cannot be unchecked, and it
        // enables the positive button that the show listener disabled.
        hlpCheckBox.setOnClickListener(v -> {
            if (isDisposed()) return;

            Loggy.error("FlowGoBasket", "showWarningUi.onCheckBox: [" + FlowGoBasket.this + "]");

            hlpCheckBox.setChecked(true); // disable uncheck

            final AlertDialog dialog = dialogHolder[0];
            if (dialog != null) {
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (button != null) button.setEnabled(true);
            }
        });

        //--

        hlpBuilder.setView(hlpCustomView);
        hlpBuilder.setPositiveButton(StringIds.warning_accept, (d, w) -> {
            if (isDisposed()) return;

            Loggy.error("FlowGoBasket", "showWarningUi.onPositive: [" + FlowGoBasket.this + "] cb: " + hlpCheckBox.isChecked());

            // The button stays disabled until the box is clicked, and this check is a second guard
            // against accepting with the box unchecked.
            if (hlpCheckBox.isChecked()) {
                accepted = true;
                postCallback(callback); // NBNB watch for recursion
            }
        });
        // Cancelling closes the dialog; accepted stays false and the flow stops here, which the
        // screen manager is told once the dialog is gone.
        hlpBuilder.setNegativeButton(StringIds.warning_cancel, null);
        // A positive click sets accepted before AlertDialog dismisses itself, so accepting does
        // not report a stop.
        hlpBuilder.setOnDismissListener(d -> { if (!accepted && !isDisposed()) fragment.getScreenManager().onBasketFlowStopped(mode); });

        //--

        dialogHolder[0] = hlpBuilder.create();
        // The buttons exist only once the dialog is shown, so the positive button is disabled from
        // the show listener.
        dialogHolder[0].setOnShowListener(d -> {
            final Button button = dialogHolder[0].getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null) button.setEnabled(false);
        });
        dialogHolder[0].show();

        return true;
    }

    //==================================================================================================================

    public final boolean showEmptySlotsDialog(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        return showDialogWithButtons(
                fragment.getString(StringIds.empty_slots_title),
                fragment.getString(StringIds.empty_slots_message),
                fragment.getString(StringIds.empty_slots_ok),
                null,
                () -> {
                    if (isDisposed()) return;

                    Loggy.error("FlowGoBasket", "showEmptySlotsUi: [" + FlowGoBasket.this + "] - ok");

                    // traceFound is already true, so the flow's callback leads onDismiss to open
                    // the editor at the empty container.
                    postCallback(callback); // NBNB watch for recursion
                },
                null,
                () -> {
                    if (isDisposed()) return;

                    Loggy.error("FlowGoBasket", "showEmptySlotsUi: [" + FlowGoBasket.this + "] - dismiss");
                    fragment.getScreenManager().onBasketFlowStopped(mode);
                }
        );
    }

    public final boolean showSessionDialog(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        return showDialogWithButtons(
                fragment.getString(StringIds.session_title),
                fragment.getString(StringIds.session_message),
                fragment.getString(StringIds.session_ok),
                null,
                () -> {
                    if (isDisposed()) return;

                    Loggy.error("FlowGoBasket", "showSessionUi: [" + FlowGoBasket.this + "] - ok");

                    // traceFound is true and frozenItem is set, so onDismiss restores the item
                    // into the cache and opens the editor.
                    postCallback(callback); // NBNB watch for recursion
                },
                null,
                () -> {
                    if (isDisposed()) return;

                    Loggy.error("FlowGoBasket", "showSessionUi: [" + FlowGoBasket.this + "] - dismiss");
                    fragment.getScreenManager().onBasketFlowStopped(mode);
                }
        );
    }

    @Override
    public void onDismiss() {
        if (traceFound) {
            // The item goes back into the cache under this flow's sessionId, the same id the
            // editor receives, so the editor can find it.
            if (frozenItem != null) fragment.getMainActivity().getPageEditCache().putItem(sessionId, frozenItem);
            fragment.getScreenManager().openEditor(sessionId, albumId, emptySlotIndex);
        } else if (album == null || album.isInBasket()) {
            if (mode == Mode.ADD_BOOKS) {
                fragment.getScreenManager().openAddBooks();
            } else {
                fragment.getScreenManager().openCart(null);
            }
        } else {
            // V3 has already uploaded its cover, so it opens the cart for this album. V4 and V5
            // pass their order id or op id to the snapshots process, with null for whichever one
            // the kind did not fetch.
            if (kind == FlowKind.V3) {
                fragment.getScreenManager().openCart(albumId);
            } else {
                fragment.getScreenManager().openSnapshotsProcess(
                        fragment,
                        SnapshotsProcessParams.create(
                                kind,
                                mode,
                                albumId,
                                Optional.ofNullable(coverResult).map(OrderResponse.OrderItem::getOrderId).orElse(null),
                                Optional.ofNullable(pageResult).map(OpIdResponse.OpIdData::getOpId).orElse(null)
                        )
                );
            }
        }
    }

    //==================================================================================================================

    public boolean start() {
        // Returns false whenever no step was started. A missing fragment ends here, before any
        // dialog or request.
        if (fragment == null) {
            Loggy.error("FlowGoBasket", "start: [" + this + "] no owner");

            return false;
        } else if (fragment.getApp().getSettings().isAnonymousUser()) {
            Loggy.error("FlowGoBasket", "start: [" + this + "] anonymous");

            // Anonymous users are sent to sign-in with the album id instead of running the flow.
            fragment.getScreenManager().openSignIn(albumId);

            return false;
        } else if (TextUtils.isEmpty(albumId)) {
            // With no album id there is nothing to load, so the flow's callback is posted at once
            // with album still null.
            postCallback(callback);

            return true;
        } else {
            return loadAlbum(albumFallback);
        }
    }

    private boolean loadAlbum(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        return subscribeFlow(
                runRequest(
                        true,
                        ErrorUIType.UI,
                        RequestType.SEND_DATA,
                        Single.from(fragment.getApp().getProtocol().fetchAlbum(
                                albumId,
                                false,
                                false,
                                true,
                                null,
                                true,
                                false
                        )),
                        null, null
                ).doOnSuccess(hlpResult -> {
                    if (isDisposed()) return;

                    // The raw payload is kept, and it is also wrapped in an Album so that
                    // albumFallback can query the basket and progress state.
                    albumData = hlpResult.getPayload();
                    album = new Album(albumData);

                    postCallback(callback);
                })
        );
    }

    private boolean loadCacheItem(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        //--

        fragment.showLoader2();

        // The loader shown above is hidden on both the error path and the success path.
        return subscribeFlow(
                Single.from(fragment.getMainActivity().getPageEditCache().loadPair(
                        sessionId,
                        albumId,
                        true,
                        false,
                        null
                )).onErrorResumeNext(e -> {
                    // Returning a Single that never emits ends the chain here. The error has
                    // already been shown and the stop reported, so nothing downstream runs.
                    if (isDisposed()) return Single.never();

                    fragment.hideLoader2();

                    fragment.showErrorToast(e);
                    fragment.getScreenManager().onBasketFlowStopped(mode);

                    return Single.never();
                }).doOnSuccess(result -> {
                    if (isDisposed()) return;

                    fragment.hideLoader2();

                    // The first item of the pair is the editable tree and the second is the frozen
                    // session item, which may be null.
                    cacheItem = result.first;
                    frozenItem = result.second;

                    postCallback(callback);
                })
        );
    }

    public final boolean requestCover(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        // results are not used
        TextUtils.equals(cacheItem.getTreeData().getCoverType(), "SOFT_COVER");
        TextUtils.equals(cacheItem.getTreeData().getCoverType(), "LAYFLAT_COVER");
        cacheItem.getTreeData().countBookPages();

        // Creates the book order from the tree's cover type, format, paper and even page count
        // through buildCoverRequest.
        return subscribeFlow(
                runRequest(
                        true,
                        ErrorUIType.UI,
                        RequestType.SEND_DATA,
                        buildCoverRequest(fragment.getApp().getProtocol(), cacheItem, albumId, kind),
                        null, null
                ).doOnSuccess(hlpResult -> {
                    if (isDisposed()) return;

                    // Kept for onDismiss, which passes its order id to the snapshots process.
                    coverResult = hlpResult.getPayload();

                    postCallback(callback);
                })
        );
    }

    public final boolean renderCover(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        // Once acquired, the render is released by the listener or by the check after
        // createRenderedView, whichever sees the render finish or fail.
        if (!acquire()) return false;

        fragment.showLoader2();

        // The cover view is rendered from the front rect of the first page in the tree, which the
        // code casts to FlipPage.
        final FlipPage page = (FlipPage) cacheItem.getTreeData().getPages().get(0);
        coverView = SnapshotsProcessFragment.createRenderedView(
                cacheItem,
                page,
                page.getFrontRect(),
                0,
                645,
                sessionId,
                (status, isAllCompleted) -> {
                    if (isDisposed()) return;
                    // Once a failure has been handled, later image results are ignored, so no
                    // callback is posted for a failed cover.
                    if (coverFailed) {
                        Loggy.error("FlowGoBasket", "startRenderingCover.onImageLoaded: [" + FlowGoBasket.this + "] - got after fail");

                        return;
                    }

                    if (!status) {
                        if (!coverFailed) {
                            coverFailed = true;

                            Loggy.error("FlowGoBasket", "startRenderingCover.onImageLoaded: [" + FlowGoBasket.this + "] - failed");

                            fragment.hideLoader2();
                            release();

                            // Clears the partial view and any bitmap, so nothing from the failed
                            // render can be uploaded.
                            resetState();

                            showError(null);
                        }
                    } else if (isAllCompleted) {
                        // isAllCompleted alone is not enough: the callback is posted only when no
                        // loader tagged with sessionId remains.
                        if (!fragment.getApp().getImageLoaderManager().hasLoaderForTag(sessionId)) {
                            Loggy.error("FlowGoBasket", "startRenderingCover.onImageLoaded: [" + FlowGoBasket.this + "] - all loaders have completed");

                            coverLoaded = true;

                            fragment.hideLoader2();
                            release();

                            postCallback(callback);
                        }
                    }
                },
                fragment.getMainActivity().getPageEditor(),
                fragment.getContext()
        );
        if (isDisposed()) return false;
        // The listener can run while createRenderedView is still building the view. A failure
        // already handled there ends the step with false.
        if (coverFailed) {
            Loggy.error("FlowGoBasket", "startRenderingCover: [" + this + "] - already failed but got here");

            return false;
        }
        // The listener has already released the render and posted the callback, so only the result
        // is returned here.
        if (coverLoaded) return true;

        // When no loader was started for this session, the listener has nothing to report, so the
        // render is released and the callback is posted here instead.
        if (!fragment.getApp().getImageLoaderManager().hasLoaderForTag(sessionId)) {
            fragment.hideLoader2();
            release();

            postCallback(callback);
        }

        return true;
    }

    public final boolean requestPageInfo(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        // The print options request sends the album id together with the flow kind.
        return subscribeFlow(
                runRequest(
                        true,
                        ErrorUIType.UI,
                        RequestType.SEND_DATA,
                        Single.from(fragment.getApp().getProtocol().fetchPrintOptions(
                                albumId,
                                kind
                        )),
                        null, null
                ).doOnSuccess(hlpResult -> {
                    if (isDisposed()) return;

                    // Kept for onDismiss, which passes its op id to the snapshots process.
                    pageResult = hlpResult.getPayload();

                    postCallback(callback);
                })
        );
    }

    /**
     * The cover must already be set by coverCallback. JPEG compression at quality 90 runs on the
     * shared computation scheduler. The upload is then started from the main thread.
     */
    public final boolean uploadCover(@NonNull final FlowCallback callback) {
        if (isDisposed()) return false;

        final Single single = Single
                .just(cover)
                .subscribeOn(scheduler)
                .flatMap(cover -> {
                    // When the flow is disposed before compression starts, a never-emitting Single
                    // ends the chain without any work.
                    if (isDisposed()) return Single.never();

                    byte[] array = null;
                    ByteArrayOutputStream hlpStream = null;
                    try {
                        hlpStream = new ByteArrayOutputStream();
                        cover.compress(Bitmap.CompressFormat.JPEG, 90, hlpStream);
                        array = hlpStream.toByteArray();
                    } finally {
                        // The stream is closed in finally, even if compress throws.
                        if (hlpStream != null) hlpStream.close();
                    }

                    Loggy.error("FlowGoBasket", "startUploading: [" + FlowGoBasket.this + "] - cover [ w: " + cover.getWidth() + ", h: " + cover.getHeight() + "] data.sz: " + array.length);

                    return Single.just(array);
                })
                .observeOn(Schedulers.mainThread())
                .flatMap(data -> {
                    if (isDisposed()) return Single.never();

                    // Uploads the JPEG bytes as the front side at index 0 under a fixed file name,
                    // with the album id given for all three id arguments.
                    return Single.from(fragment.getApp().getProtocol().uploadSpreadSnapshot(
                            albumId,
                            albumId,
                            albumId,
                            kind,
                            false,
                            0, LupaGroupaProtocol.SpreadSide.FRONT, "coverFront.jpg", data));
                });

        // With reportErrors false, both error handlers are null. With it true, each handler shows
        // the error as a toast and returns a response with error code 0 in place of the failure.
        return subscribeFlow(
                runRequest(
                        true,
                        ErrorUIType.TOAST,
                        RequestType.SEND_DATA,
                        single,
                        !reportErrors
                                ? null
                                : e -> {
                            Loggy.error("FlowGoBasket", "startUploading.onServerError: [" + FlowGoBasket.this + "] - failed");

                            handleError(ErrorUIType.TOAST, RequestType.SEND_DATA, e, null, null);

                            final ProtocolResponse o = new ProtocolResponse<>();
                            o.setErrorCode(0);

                            return Single.just(o);
                        },
                        reportErrors
                                ? t -> {
                            Loggy.error("FlowGoBasket", "startUploading.onNetworkError: [" + FlowGoBasket.this + "] - failed");

                            handleError(ErrorUIType.TOAST, null, null, null, t);

                            final ProtocolResponse o = new ProtocolResponse<>();
                            o.setErrorCode(0);

                            return Single.just(o);
                        }
                                : null
                ).doOnSuccess(hlpResult -> {
                    if (isDisposed()) return;

                    // The flow's callback ends the V3 path, after which onDismiss opens the cart
                    // for this album.
                    postCallback(callback);
                })
        );
    }

    //==================================================================================================================

    public static boolean isAccepted(FlowGoBasket instance) {
        return instance.accepted;
    }

    public static Album getAlbum(FlowGoBasket instance) {
        return instance.album;
    }

    public static String getAlbumId(FlowGoBasket instance) {
        return instance.albumId;
    }

    public static FlowCallback getTreeCallback(FlowGoBasket instance) {
        return instance.treeCallback;
    }

    /**
     * Returns null before renderCover has run or after resetState.
     */
    public static View getCoverView(FlowGoBasket instance) {
        return instance.coverView;
    }

    public static void setCover(FlowGoBasket instance, Bitmap cover) {
        instance.cover = cover;
    }

    /**
     * These static wrappers reach private steps and fields of an instance; albumFallback and
     * coverCallback call through them.
     */
    public static boolean showDuplicateDialogOf(FlowGoBasket instance) {
        return instance.showDuplicateDialog();
    }

    public static boolean loadCacheItemOf(FlowGoBasket instance, FlowCallback callback) {
        return instance.loadCacheItem(callback);
    }

    public static boolean uploadCoverOf(FlowGoBasket instance, FlowCallback callback) {
        return instance.uploadCover(callback);
    }

    //==================================================================================================================

    public static void sendAnalytics(final Analytics analytics,
                                     final PageEditCacheItem cacheItem,
                                     final String albumId,
                                     final FlowKind flowKind) {
        // These go to trackAddToBasket exactly as in buildCoverRequest. The page count is sent with
        // its lowest bit cleared, so 25 becomes 24 and 24 stays 24.
        final boolean isSoftCover = TextUtils.equals(cacheItem.getTreeData().getCoverType(), "SOFT_COVER");
        // The cover flags and the even page count are computed the same way as in
        // buildCoverRequest, but the album type is sent as the last argument here.
        final boolean isLayflatCover = TextUtils.equals(cacheItem.getTreeData().getCoverType(), "LAYFLAT_COVER");

        //--

            analytics.trackAddToBasket(
                        cacheItem.getTreeData().getBookType(),
                        cacheItem.getTreeData().getFormat(),
                        isSoftCover ? 1 : 0,
                        isLayflatCover ? 5 : 0,
                        cacheItem.getTreeData().getPaperTypeId(),
                        cacheItem.getTreeData().countBookPages() & ~1,
                        1,
                        cacheItem.getTreeData().getPrice(),
                        cacheItem.getAlbumInfo().getAlbumType()
            );
    }


    //==================================================================================================================

    public static Single<OrderResponse> buildCoverRequest(final LupaGroupaProtocol protocol,
                                                          final PageEditCacheItem cacheItem,
                                                          final String albumId,
                                                          final FlowKind flowKind) {
        // The comparisons are exact, so a null or any other cover type sends 0 for both flags. For
        // example, "SOFT_COVER" gives 1 and 0.
        final boolean isSoftCover = TextUtils.equals(cacheItem.getTreeData().getCoverType(), "SOFT_COVER");
        final boolean isLayflatCover = TextUtils.equals(cacheItem.getTreeData().getCoverType(), "LAYFLAT_COVER");

        //--

        return Single.from(protocol.createBook(
                cacheItem.getTreeData().getBookType(),
                cacheItem.getAlbumInfo().getAlbumType(),
                cacheItem.getTreeData().getFormat(),
                isSoftCover ? 1 : 0,
                isLayflatCover ? 5 : 0,
                cacheItem.getTreeData().getPaperTypeId(),
                cacheItem.getTreeData().countBookPages() & ~1, // page count rounded down to even
                1,
                albumId,
                flowKind
        ));
    }

    //==================================================================================================================

    /**
     * After a failed cover render: drops the rendered cover view and any captured bitmap, so
     * nothing of the failed attempt is kept or uploaded.
     */
    public final void resetState() {
        // coverFailed is left true, so image results that arrive after this reset are still
        // ignored by the render listener.
        coverView = null;
        cover = null;
    }

}
