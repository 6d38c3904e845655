/*
 * Runs one Google Photos picker step that ends by opening a picker screen, signing out or
 * enqueuing uploads. start() picks a path by mode and kind. In START mode with HOST_WEBVIEW it
 * creates a session first. In SELECTED mode, with auto upload on and an album-images gallery, it
 * loads the session's picked items page by page into an ImageSelectionState. Other paths proceed
 * to onFinished at once. Async results and dialog answers are stored in fields (session,
 * tokenExpired, imageList, selectedImages, autoSelectExtra, signedOut), which execute() then reads
 * to decide what to show or upload. Every async handler and dialog action checks isCanceled before
 * touching the host.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import googlephotos.PickerSession;

import ij.a_2;

import il.co.eltevik.google_photo.GPTokenExpiredException;
import il.co.eltevik.lupagroupa.FlowAlbumAddImage;
import il.co.eltevik.lupagroupa.FlowHost;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.Strings;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.protocol.groupa.service.UploadImageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import xi.b_2;

public class GPPickerHostFlow extends FlowHost.BaseFlow {

    /**
     * code is what findByCode matches, and title is inserted into the flow name built by the
     * constructor.
     */
    public enum FlowKind {
        HOST("Host", "host", "host"),
        WEBVIEW("WebView", "webview", "webview"),
        HOST_WEBVIEW("Host+WebView", "hostwebview", "hostwebview");

        public final String title;
        public final String code;
        public final String protocolCode;

        FlowKind(String title, String code, String protocolCode) {
            this.title = title;
            this.code = code;
            this.protocolCode = protocolCode;
        }

        /**
         * An unknown or null code yields defKind because no constant has a null code. For example
         * "webview" gives WEBVIEW, while "WebView" gives defKind, since the match is case
         * sensitive.
         */
        public static FlowKind fromCodeOrDefault(String code, FlowKind defKind) {
            return findByCode(code).orElse(defKind);
        }

        public static Optional<FlowKind> findByCode(String code) {
            return Arrays.stream(FlowKind.values())
                    .filter(it -> TextUtils.equals(code, it.code))
                    .findFirst();
        }
    }

    /**
     * SELECTED works on a given session, and start() returns false when none was passed.
     */
    public enum Mode {
        START,
        SELECTED
    }

    private final Mode mode;
    private final FlowKind kind;
    /**
     * Read from config once in the constructor, so later config changes do not affect a running
     * flow.
     */
    private final boolean autoUpload;
    private final GalleryParameters galleryParameters;

    /**
     * Either passed into the constructor or set by startCreatingSession; it stays null when
     * creation fails.
     */
    private PickerSession session;
    /**
     * Set on each failed async step, and it picks the token-expired message over the generic one
     * in showErrorDialog.
     */
    private boolean tokenExpired;
    /**
     * Left null or empty on every path except a successful auto selection, and then execute()
     * shows the picker images screen instead of uploading.
     */
    private List<GalleryImage> selectedImages;
    private boolean autoSelectExtra;
    /**
     * When set, execute() only signs out and skips all other work.
     */
    private boolean signedOut;

    // Collects the picked images page by page: fine ones, ones already in the album and ones that break the constraints.
    private static class ImageSelectionState {
        /**
         * Ids already in the album's upload store; a picked image with one of these ids lands in
         * addedImages, not in images.
         */
        public final HashSet<String> ids;
        public final GalleryUtils.Constraints constraints;
        public final int maxCount;
        public final ArrayList<GalleryImage> images;
        public final ArrayList<GalleryImage> addedImages;
        public final ArrayList<GalleryImage> outlawImages;
        public String nextPageToken;

        public ImageSelectionState(MainActivity owner, List<String> addedIds, GalleryParameters galleryParameters) {
            final AlbumParameters albumParameters = galleryParameters.getAlbumParameters();
            this.ids = addedIds != null ? new HashSet<>(addedIds) : new HashSet<>();
            this.constraints = GalleryUtils.Constraints.create(galleryParameters, owner);
            // Remaining room in the album. With max 100, 60 images and 10 pending this gives 30.
            // It can be zero or negative for a full album.
            this.maxCount = albumParameters.getMaxImageCount() - albumParameters.getImageCount() - albumParameters.getPendingImageCount();
            this.images = new ArrayList<>();
            this.outlawImages = new ArrayList<>();
            this.addedImages = new ArrayList<>();
        }

        /**
         * The duplicate check runs before the constraint check, so an already added image that
         * also breaks constraints counts only as added. A null image is dropped without being
         * recorded. Returns true only for images kept in images.
         */
        public boolean addImage(GalleryImage image) {
            if (image == null) return false;
            if (ids.contains(image.getId())) {
                addedImages.add(image);
                return false;
            }
            if (constraints.check(image) != GalleryUtils.Constraints.Status.OK) {
                outlawImages.add(image);
                return false;
            }
            images.add(image);
            return true;
        }

        /**
         * Paging stops as soon as one outlaw image exists, because onImageList then finishes
         * without selecting anything. An empty or null token marks the last page.
         */
        public boolean hasNextPage() {
            return outlawImages.isEmpty() && !TextUtils.isEmpty(nextPageToken);
        }

        public boolean hasOutlaw() {
            return !outlawImages.isEmpty();
        }

        @Override
        @NonNull
        public String toString() {
            return "{ galleryConstraints: " + constraints + " max.cnt: " + maxCount + " added.cnt: " + addedImages.size() + " outlaw.cnt: " + outlawImages.size() + " images.cnt: " + images.size() + " }";
        }
    }

    /**
     * Set by startGettingImageList; it stays null when loading fails, and onImageList treats null
     * as "finish without selection".
     */
    private ImageSelectionState imageList;

    /**
     * Runs after each session creation attempt. A session leads to finish, and a failure shows the
     * retry or sign-out dialog.
     */
    private final FlowCallback onSession = new FlowCallback() {
        @Override
        public void invoke() {
            Loggy.error("GPPickerHostFlow", "mOnSession: [" + GPPickerHostFlow.this + "] - session: " + session);
            if (session != null) {
                proceed(onFinished);
                return;
            }
            showErrorDialog(tokenExpired, onRetry, onSignOut);
        }
    };

    /**
     * Retry goes back through startCreatingSession with onSession, so the loop repeats until a
     * session exists or the user signs out.
     */
    private final FlowCallback onRetry = () -> {
        Loggy.error("GPPickerHostFlow", "mOnRetry: [" + GPPickerHostFlow.this + "]");
        startCreatingSession(onSession);
    };

    private final FlowCallback onSignOut = () -> {
        Loggy.error("GPPickerHostFlow", "mOnSignOut: [" + GPPickerHostFlow.this + "]");
        signedOut = true;
        proceed(onFinished);
    };

    /**
     * selectedImages is set here only with at least one fine image, no outlaw and a count within
     * maxCount. Every early exit leaves it null, so execute() falls back to the picker images
     * screen.
     */
    private final FlowCallback onImageList = () -> {
        if (imageList == null) {
            proceed(onFinished);
            return;
        }
        Loggy.error("GPPickerHostFlow", "mOnImageList: [" + GPPickerHostFlow.this + "] has.outlaw: " + imageList.hasOutlaw() + " img.cnt: " + imageList.images.size());
        if (imageList.images.isEmpty()) {
            Loggy.error("GPPickerHostFlow", "mOnImageList: [" + GPPickerHostFlow.this + "] no fine images");
            proceed(onFinished);
            return;
        }
        if (imageList.hasOutlaw()) {
            Loggy.error("GPPickerHostFlow", "mOnImageList: [" + GPPickerHostFlow.this + "] has outlaw");
            proceed(onFinished);
            return;
        }
        // Only going over maxCount asks the user.
        if (imageList.images.size() > imageList.maxCount) {
            // For example, with maxCount 30, 31 fine images ask the user, while 30 go straight to
            // selection.
            Loggy.error("GPPickerHostFlow", "mOnImageList: [" + GPPickerHostFlow.this + "] too many");
            showAskTooManyImagesUi(GPPickerHostFlow.this.onTooManyImages);
            return;
        }
        selectedImages = imageList.images;
        proceed(onFinished);
    };

    /**
     * Auto keeps the first maxCount images in page order, so 45 images with maxCount 30 keep the
     * first 30. A negative maxCount clamps to an empty list, which execute() treats like no
     * selection. Manual leaves selectedImages null.
     */
    private final FlowCallback onTooManyImages = () -> {
        Loggy.error("GPPickerHostFlow", "mOnTooManyImages: [" + GPPickerHostFlow.this + "] " + (autoSelectExtra ? "auto" : "manual"));
        if (autoSelectExtra) {
            selectedImages = imageList.images.subList(0, Math.max(0, imageList.maxCount));
        }
        proceed(onFinished);
    };

    public GPPickerHostFlow(FlowHost owner, GalleryParameters galleryParameters) {
        this(owner, galleryParameters, Mode.START, null);
    }

    public GPPickerHostFlow(FlowHost owner, GalleryParameters galleryParameters, Mode mode, PickerSession session) {
        // The name joins the kind title and the mode, and adds "#AutoUpload" only in SELECTED mode
        // with auto upload on. For example, HOST_WEBVIEW in START mode gives
        // "GPPickerHostHost+WebView#START". Without an owner the kind title is left out.
        super("GPPickerHost" + (owner != null ? owner.getApp().getConfig().gpPickerFlowKind.get().title : "") + "#" + (mode != null ? mode : Mode.START) + (mode == Mode.SELECTED && owner != null && owner.getApp().getConfig().gpPickerAutoUpload.isOn() ? "#AutoUpload" : ""), owner);
        this.mode = mode != null ? mode : Mode.START;
        // Without an owner, kind falls back to HOST and autoUpload to false.
        this.kind = owner != null ? owner.getApp().getConfig().gpPickerFlowKind.get() : FlowKind.HOST;
        this.autoUpload = owner != null && owner.getApp().getConfig().gpPickerAutoUpload.isOn();
        this.galleryParameters = galleryParameters;
        this.session = session;
    }

    /**
     * Returns false without starting when canceled, and otherwise returns the result of track.
     * Progress is hidden in both the error and success handlers. Both handlers call
     * proceed(onResult), so onResult tells the outcome by whether session is set. On error,
     * session keeps its previous value.
     */
    private boolean startCreatingSession(FlowCallback onResult) {
        if (isCanceled()) return false;
        host.showProgress();
        return track(GPPickerHostFragment.createSession(host.getMainActivity(), true)
                .u(b_2.d())
                .w(err -> {
                    if (isCanceled()) return yi.i_2.i();
                    Loggy.debugThrowable("GPPickerHostFlow", "startCreatingSession: [" + GPPickerHostFlow.this + "] failed", err);
                    host.hideProgress();
                    tokenExpired = err instanceof GPTokenExpiredException;
                    proceed(onResult);
                    return yi.i_2.i();
                })
                .h(session -> {
                    if (isCanceled()) return;
                    Loggy.error("GPPickerHostFlow", "startCreatingSession: [" + GPPickerHostFlow.this + "] session: " + session);
                    host.hideProgress();
                    this.session = session;
                    proceed(onResult);
                }));
    }

    /**
     * Mirrors startCreatingSession. On error imageList keeps its previous value, which is null on
     * the first run, so onImageList finishes.
     */
    private boolean startGettingImageList(FlowCallback onResult) {
        if (isCanceled()) return false;
        host.showProgress();
        return track(createImageListSource()
                .u(b_2.d())
                .w(err -> {
                    if (isCanceled()) return yi.i_2.i();
                    Loggy.debugThrowable("GPPickerHostFlow", "startGettingImageList: [" + GPPickerHostFlow.this + "] failed", err);
                    host.hideProgress();
                    tokenExpired = err instanceof GPTokenExpiredException;
                    proceed(onResult);
                    return yi.i_2.i();
                })
                .h(ctx -> {
                    if (isCanceled()) return;
                    Loggy.error("GPPickerHostFlow", "startGettingImageList: [" + GPPickerHostFlow.this + "] ctx: " + ctx);
                    host.hideProgress();
                    imageList = ctx;
                    proceed(onResult);
                }));
    }

    /**
     * Loads the ids already added for the album's event token first, then builds the selection
     * state from them and fetches the session's pages into it.
     */
    private yi.i_2<ImageSelectionState> createImageListSource() {
        return host.getApp().getUploadStore()
                .loadImageIds(galleryParameters.getAlbumParameters().getEventToken())
                .u(b_2.d())
                .l(this::buildImageListSource);
    }

    private yi.l_2<ImageSelectionState> buildImageListSource(List<String> addedIds) throws Throwable {
        return fetchImagePages(new ImageSelectionState(host.getMainActivity(), addedIds, galleryParameters));
    }

    // Loads the session's result pages one after another while more pages exist and no image broke the constraints.
    private yi.i_2<ImageSelectionState> fetchImagePages(final ImageSelectionState result) {
        // Requests up to 256 items per page, starting with a null token. Each recursive call
        // reuses the same result, so all pages accumulate in one state. session must be non-null
        // here, which start() checks in SELECTED mode.
        return GPPickerMedia.listMediaItems(host.getMainActivity(), session.getId(), 256, result.nextPageToken, true)
                .u(a_2.d())
                .l(response -> {
                    // When canceled mid-way, the partial state is returned without this page's
                    // items.
                    if (isCanceled()) return yi.i_2.s(result);
                    response.getMediaItems().stream().map(GPPickerMedia::toGalleryImage).forEach(result::addImage);
                    result.nextPageToken = response.getNextPageToken();
                    return yi.i_2.s(result);
                })
                .u(b_2.d())
                .l(response -> {
                    if (isCanceled()) return yi.i_2.s(result);
                    // hasNextPage is checked after the page is added, so a page holding an outlaw
                    // is kept but no further page is requested.
                    if (result.hasNextPage()) {
                        return fetchImagePages(result);
                    }
                    return yi.i_2.s(result);
                });
    }

    /**
     * user selects the token-expired text instead of the generic failure text. Retry and sign-out
     * each proceed to their own callback.
     */
    private boolean showErrorDialog(boolean user, final FlowCallback onRetry, final FlowCallback onSignOut) {
        if (isCanceled()) return false;
        return showDialog(host.getString(user ? Strings.gp_picker_token_expired : Strings.gp_picker_failed),
                host.getString(Strings.gp_picker_error_title),
                host.getString(Strings.retry), host.getString(Strings.gp_picker_sign_out), () -> {
                    if (isCanceled()) return;
                    Loggy.error("GPPickerHostFlow", "showErrorUi: [" + GPPickerHostFlow.this + "] - retry");
                    proceed(onRetry);
                }, () -> {
                    if (isCanceled()) return;
                    Loggy.error("GPPickerHostFlow", "showErrorUi: [" + GPPickerHostFlow.this + "] - sign-out");
                    proceed(onSignOut);
                }, null);
    }

    /**
     * Auto and manual both set autoSelectExtra and proceed to onResult. Dismissing only logs and
     * calls no callback.
     */
    protected boolean showAskTooManyImagesUi(FlowCallback onResult) {
        if (isCanceled()) return false;
        return showAskDialog(
                host.getString(Strings.gp_picker_too_many_images), null, null, 0,
                host.getString(Strings.gp_picker_too_many_auto),
                host.getString(Strings.gp_picker_too_many_manual), () -> {
                    if (isCanceled()) return;
                    Loggy.error("GPPickerHostFlow", "showAskTooManyImagesUi: [" + GPPickerHostFlow.this + "] - auto");
                    autoSelectExtra = true;
                    proceed(onResult);
                }, () -> {
                    if (isCanceled()) return;
                    Loggy.error("GPPickerHostFlow", "showAskTooManyImagesUi: [" + GPPickerHostFlow.this + "] - manual");
                    autoSelectExtra = false;
                    proceed(onResult);
                }, () -> {
                    if (isCanceled()) return;
                    Loggy.error("GPPickerHostFlow", "showAskTooManyImagesUi: [" + GPPickerHostFlow.this + "] - dismiss");
                }, false);
    }

    /**
     * Returns false when there is no host, or in SELECTED mode without a session. Otherwise it
     * returns the async start result, or true when it proceeds to onFinished directly.
     */
    public boolean start() {
        if (host == null) {
            Loggy.error("GPPickerHostFlow", "start: [" + GPPickerHostFlow.this + "] no owner");
            return false;
        }
        if (mode == Mode.SELECTED) {
            if (session == null) {
                Loggy.error("GPPickerHostFlow", "start: [" + GPPickerHostFlow.this + "] no session");
                return false;
            }
            // Auto upload applies only to album-image galleries; other SELECTED cases finish with
            // selectedImages null, which opens the picker images screen.
            if (autoUpload && galleryParameters.getMode() == GalleryMode.ALBUM_IMAGES) {
                return startGettingImageList(onImageList);
            } else {
                proceed(onFinished);
                return true;
            }
        } else {
            if (kind == FlowKind.HOST_WEBVIEW) {
                return startCreatingSession(onSession);
            } else {
                proceed(onFinished);
                return true;
            }
        }
    }

    @Override
    protected void execute() {
        // Sign-out takes precedence over mode and kind.
        if (signedOut) {
            GPPickerHostFragment.signOut(host.getMainActivity(), galleryParameters);
            return;
        }
        if (mode == Mode.SELECTED) {
            if (session == null) {
                return;
            }
            // With nothing auto-selected, the session's picker images screen is opened so the user
            // can choose.
            if (selectedImages == null || selectedImages.isEmpty()) {
                host.getScreenManager().showGPPickerImages(galleryParameters, session.getId());
                return;
            } else {
                // Wrapped in a Runnable so it can run at once or after the terms flow completes.
                Runnable uploadAction = () -> {
                    AlbumParameters p = galleryParameters.getAlbumParameters();
                    host.getApp().getAnalytics().logImagesPicked(p.getAlbumId(), p.getDate(), selectedImages.size(), Analytics.PhotoSource.GOGGLE_PHOTOS, galleryParameters.getOrigin(), galleryParameters.getEntryPoint());
                    Album album = galleryParameters.getAlbumParameters().getAlbum();
                    int albumPicasaPhotoCost = host.getApp().getPicasaPhotoCost(album);
                    int albumVideoCost = host.getApp().getVideoCost(album);
                    int albumDesignPageCost = host.getApp().getDesignPageCost(album);
                    boolean isAlbumTextOverImage = host.getApp().getConfig().albumTextOverImage.isOn();
                    // Each selected image becomes one UploadImageData tagged "PICASA". It carries
                    // the album's photo, video and design-page costs, which are computed once
                    // before mapping.
                    final ArrayList<UploadImageData> dataList = selectedImages.stream().map(gi -> new UploadImageData(album.getId(), "PICASA", "",null, "PICASA", gi.getUrl(), gi.getFileName(), gi.getId(), albumPicasaPhotoCost, albumVideoCost, albumDesignPageCost, isAlbumTextOverImage, false)).collect(Collectors.toCollection(ArrayList::new));
                    host.getApp().getUploader().enqueue(dataList);
                    host.getApp().getAnalytics().logUploadStarted(album.getId(), album.getName(), Analytics.PhotoSource.GOGGLE_PHOTOS, dataList.size(), false);
                    host.getScreenManager().onUploadStarted();
                };
                // Uploads start only after terms are accepted. Otherwise a TERMS-mode
                // FlowAlbumAddImage runs first, and its onCompleted starts the upload whatever
                // arguments it gets.
                if (host.getApp().getConfig().isTermsAccepted()) {
                    uploadAction.run();
                } else {
                    FlowAlbumAddImage flow = new FlowAlbumAddImage(host, FlowAlbumAddImage.Mode.TERMS, galleryParameters.getAlbumParameters().getAlbum(), false) {
                        @Override
                        public void onCompleted(Album album, boolean complete, boolean isLandscape) {
                            Loggy.error("GPPickerHostFlow", "onCompleted: [" + this + "] terms accepted - let's start upload");
                            uploadAction.run();
                        }
                    };
                    flow.start();
                }
                return;
            }
        } else {
            // START mode with HOST_WEBVIEW opens the web view only when a session exists, and
            // otherwise shows nothing.
            if (kind == FlowKind.HOST_WEBVIEW) {
                if (session != null) {
                    host.getScreenManager().showGPPickerWebView(galleryParameters, session);
                }
                return;
            } else {
                // Both the HOST and WEBVIEW kinds open the host screen here.
                host.getScreenManager().showGPPickerHost(galleryParameters);
            }
        }
    }
}
