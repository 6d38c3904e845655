/*
 * Drives adding images to an album, either from a picking session or from a list of URIs. The
 * constructor fixes the flow kind and auto-upload: a URI list forces GENERIC with auto-upload,
 * otherwise both come from settings. start() then takes one async step or none: creating a
 * session, or loading the album's already-queued ids and filling an ImageBatch page by page or
 * chunk by chunk, after which imageListCallback and, if too many were found, a dialog decide
 * selectedImages. Mutable fields (session, imageList, selectedImages, tokenExpired, signedOut,
 * autoAccept) carry the results between steps, and onDismiss reads them to queue uploads, reopen a
 * gallery or open a picker screen.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import photos.network.PickingSession;

import il.co.eltevik.google_photo.GPTokenExpiredException;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.FlowAlbumAddImage;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.protocol.groupa.service.UploadImageData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Single;



public class UploadImagesFlow extends BaseFragment.Flow {

    /**
     * title is added to the flow's name and code is what settings and findByCode match. In
     * start(), only HOST_WEBVIEW creates a session; GENERIC is chosen whenever URIs are passed to
     * the constructor, whatever the settings say.
     */
    public enum FlowKind {
        GP_HOST ("Host",        "host",         "host"          ),
        WEBVIEW ("WebView",     "webview",      "webview"       ),
        HOST_WEBVIEW ("Host+WebView",   "hostwebview", "hostwebview"),
        GENERIC ("Generic",     "generic",      "generic"       ),
        ;

        public final String title;
        public final String code;
        public final String protocolCode;

        FlowKind(String title, String code, String protocolCode) {
            this.title = title;
            this.code = code;
            this.protocolCode = protocolCode;
        }

        public static FlowKind[] all() {
            return new FlowKind[] { GP_HOST, WEBVIEW, HOST_WEBVIEW, GENERIC };
        }

        /**
         * A null or unknown code returns dflt; the match is exact and case-sensitive because
         * TextUtils.equals is used.
         */
        public static FlowKind fromCodeOrDefault(String code, FlowKind dflt) {
            return findByCode(code).orElse(dflt);
        }

        public static Optional<FlowKind> findByCode(String code) {
            return Arrays.stream(values()).filter(mode -> TextUtils.equals(code, mode.code)).findFirst();
        }

    }

    /**
     * In start(), SELECTED needs a session or URIs and may load images, while START may create a
     * session. In onDismiss, SELECTED leads to an upload or a gallery and START to a picker
     * screen.
     */
    public enum Mode {
        START,
        SELECTED,
        ;

        public static Mode[] all() {
            return new Mode[] { START, SELECTED };
        }
    }

    /**
     * Gathers candidates across chunks or pages: each non-null image passed to addImage ends up in
     * exactly one of images, rejected or skipped. position is how far into uris the generic path
     * has read, and nextPageToken carries the paging state for the session path.
     */
    public static class ImageBatch {


        public final HashSet<String> skipIds;
        public final ArrayList<GalleryImage> images;
        public final ArrayList<GalleryImage> rejected;
        public final ArrayList<GalleryImage> skipped;
        public final int maxCount;
        public final GalleryUtils.Constraints constraints;
        public String nextPageToken;
        public final ArrayList<Uri> uris;
        public int position;

        public ImageBatch(MainActivity app, List<String> skipIds, GalleryParameters galleryParameters, ArrayList<Uri> uris) {

            var albumParameters = galleryParameters.getAlbumParameters();

            // Ids already in the upload store are skipped. The HashSet gives constant-time
            // contains checks, and a null list becomes an empty set.
            this.skipIds = skipIds != null ? new HashSet<>(skipIds) : new HashSet<>();
            this.constraints = GalleryUtils.Constraints.create(galleryParameters, app);
            // Remaining room in the album, e.g. max 100 with 70 images and 10 uploading gives 20.
            // The result can be zero or negative, and tooManyImagesCallback clamps it with
            // Math.max.
            this.maxCount = albumParameters.getImageMax() -
                    albumParameters.getImageCount() -
                    albumParameters.getUploadCount();
            this.images = new ArrayList<>();
            this.rejected = new ArrayList<>();
            this.skipped = new ArrayList<>();
            this.position = 0;
            // The caller's list is kept as is. A null becomes an empty list, so the size checks in
            // loadImages and hasMoreUris never meet null.
            this.uris = uris != null ? uris : new ArrayList<>();
        }

        /**
         * The skip check comes first, so an already-known image counts as skipped even if it would
         * fail the constraints. Returns true only when the image is accepted; any status other
         * than OK rejects it.
         */
        public boolean addImage(GalleryImage img) {
            if (img == null)
                return false;

            if (skipIds.contains(img.getImageId())) {
                skipped.add(img);
                return false;
            }

            if (constraints.check(img) != GalleryUtils.Constraints.Status.OK) {
                rejected.add(img);
                return false;
            } else {
                images.add(img);
                return true;
            }
        }

        /**
         * True only when nothing has been rejected and either position has not reached the end of
         * uris, or a next page token is present and position has reached the end of uris.
         */
        public boolean hasMoreUris() {
            // In the session path uris is always empty, so position 0 is already at the end and
            // only the page token and the absence of rejections decide whether another page is
            // fetched.
            return
                    rejected.isEmpty() &&
                    (uris != null && position < uris.size() ||
                    !TextUtils.isEmpty(nextPageToken) &&
                    uris != null && uris.size() <= position);
        }

        public boolean hasRejected() {
            return !rejected.isEmpty();
        }

        /**
         * Used in the debug log when the list loads; added.cnt reports the size of the skipped
         * list.
         */
        @Override
        public @NonNull String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("{ ");

            sb.append("galleryConstraints: ").append(constraints)
                    .append(" max.cnt: ").append(maxCount)
                    .append(" added.cnt: ").append(skipped.size())
                    .append(" outlaw.cnt: ").append(rejected.size())
                    .append(" images.cnt: ").append(images.size());


            sb.append(" }");

            return sb.toString();
        }
    }



    public final GalleryParameters galleryParameters;
    public final ArrayList<Uri> uris;
    public final Mode mode;
    public final FlowKind flowKind;
    /**
     * Set by the constructor or by startCreatingSession, and always null in GENERIC flows. Both
     * onDismiss and the session fetch in loadImages read it.
     */
    public PickingSession session;
    /**
     * Assigned only when startGettingImageList succeeds. It stays null on failure, and
     * imageListCallback treats that as nothing to choose.
     */
    public ImageBatch imageList;
    /**
     * Written only by imageListCallback or tooManyImagesCallback. onDismiss uploads it when it is
     * non-empty, and otherwise opens a gallery.
     */
    public List<GalleryImage> selectedImages;
    /**
     * Set from the last failed session or image-list request, true when the error was a
     * GPTokenExpiredException. sessionCallback uses it to pick the error message.
     */
    public boolean tokenExpired;
    public boolean signedOut;
    public final boolean autoUpload;
    /**
     * Set by the too-many-images dialog buttons just before tooManyImagesCallback runs; true trims
     * the selection to maxCount.
     */
    public boolean autoAccept;
    public boolean editExisting;


    /**
     * START mode with no session or URIs and no editing of an existing album, so the flow kind and
     * auto-upload come from settings.
     */
    public UploadImagesFlow(BaseFragment owner, GalleryParameters galleryParameters) {
        this(owner, galleryParameters, Mode.START, null, null, false);
    }

    public UploadImagesFlow(BaseFragment owner, GalleryParameters galleryParameters, Mode mode, PickingSession session, ArrayList<Uri> uris, boolean editExisting) {
        // The name joins the configured picker flow title, the mode and an optional suffix, e.g.
        // "UploadImagesFlowHost#SELECTED#AutoUpload" for GP_HOST with auto-upload on. With no
        // owner, the settings-based parts are left out.
        super(
                "UploadImagesFlow" +
                        (owner != null ? owner.getApp().getSettings().galleryGooglePhotosPickerFlow.read().title : "") +

                        "#" + (mode != null ? mode : Mode.START) +

                        (mode == Mode.SELECTED &&
                                  owner != null &&
                                  owner.getApp().getSettings().galleryGooglePhotosPickerAutoUpload.getValue()
                                ? "#AutoUpload"
                                : ""),
                owner);

        this.mode = mode != null ? mode : Mode.START;
        // URIs switch to the generic path: GENERIC, auto-upload on, and any given session dropped.
        // Otherwise kind and auto-upload come from settings; with no owner they are GP_HOST and
        // off.
        if (uris == null) {
            this.flowKind =
                     owner != null ?
                       owner.getApp().getSettings().galleryGooglePhotosPickerFlow.read() :
                       FlowKind.GP_HOST;

            this.autoUpload =
                     owner != null &&
                     owner.getApp().getSettings().galleryGooglePhotosPickerAutoUpload.getValue();
            this.session = session;
        } else {
            this.flowKind = FlowKind.GENERIC;
            this.autoUpload = true;
            this.session = null;
        }
        this.uris = uris;
        this.editExisting = editExisting;
        this.galleryParameters = galleryParameters;
    }

    /**
     * Returns false when there is no fragment, or when SELECTED has neither a session nor URIs.
     * Otherwise it returns true, or whether the async step could be started.
     */
    public boolean start() {
        if (fragment == null) {
            Loggy.debug("UploadImagesFlow", "start: [" + this + "] no owner");
            return false;
        }

        if (mode == Mode.SELECTED) {
            if (session == null && uris == null) {
                Loggy.debug("UploadImagesFlow", "start: [" + this + "] no session");
                return false;
            }

            // Images are loaded automatically only for album-image galleries. Other gallery modes
            // go straight to the callback with selectedImages still null, which onDismiss treats
            // as a manual pick.
            if (autoUpload && galleryParameters.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
                return startGettingImageList(imageListCallback);
            } else {
                postCallback(callback);
            }
        } else {
            // Only HOST_WEBVIEW needs a session before its screen opens, and onDismiss opens the
            // web view only once session is set.
            if (flowKind == FlowKind.HOST_WEBVIEW) {
                return startCreatingSession(sessionCallback);
            } else {
                postCallback(callback);
            }
        }

        return true;
    }

    /**
     * Reads the ids already queued for this album's event, then builds a batch that skips them and
     * fills it through loadImages. Because of observeOn, the batch is created on the main thread.
     */
    public final Single<ImageBatch> loadImageList() {
        return fragment.getApp()
                    .getUploadStore()
                    .loadImageIds(galleryParameters.getAlbumParameters().getEventToken())
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(list -> loadImages(new ImageBatch(fragment.getMainActivity(), list, galleryParameters, uris)));
    }

    /**
     * Recursive: each call adds one chunk or page to the same batch and calls itself again while
     * hasMoreUris holds.
     */
    public final Single<ImageBatch> loadImages(ImageBatch ctx) {
        if (flowKind == FlowKind.GENERIC) {
            // At most 99 URIs per pass; e.g. 250 URIs give passes of 99, 99 and 52. position
            // advances by the full count even when the loop breaks early, and hasMoreUris then
            // stops because something was rejected.
            int count = Math.min(ctx.uris.size() - ctx.position, 99);
            for (int i = 0; i < count; i++) {
                Uri uri = ctx.uris.get(ctx.position + i);
                // An unreadable URI gives null and is passed over without being counted as
                // rejected or skipped.
                GalleryImage img = GenericGalleryFragment.loadGalleryImage(fragment.getContext(), uri);
                if (img == null)
                    continue;
                // stop at the first image that breaks the gallery constraints
                if (!ctx.addImage(img) && ctx.hasRejected())
                    break;
            }
            ctx.position += count;
            // In the generic path the recursion runs synchronously; Single.just ends it once every
            // URI is read or an image is rejected.
            return ctx.hasMoreUris() ? loadImages(ctx) : Single.just(ctx);
        } else {
            // Requests the page that starts at ctx.nextPageToken for this session; on the first
            // call the token is still null.
            return GooglePickedImagesFragment.fetchImages(fragment.getMainActivity(), session.getId(), 256, ctx.nextPageToken, true)
                    .observeOn(Schedulers.io())
                    .flatMap(res -> {
                        // A disposed flow returns the batch unchanged, which ends the recursion
                        // without another request.
                        if (isDisposed())
                            return Single.just(ctx);

                        // Unlike the generic path, every item on the page is offered even after a
                        // rejection; hasMoreUris then prevents further pages.
                        res.getMediaItems()
                                .stream()
                                .map(GooglePickedImagesFragment::toGalleryImage)
                                .forEach(ctx::addImage);

                        // A null or empty token ends paging, because once the empty uris list is
                        // exhausted hasMoreUris needs a token.
                        ctx.nextPageToken = res.getNextPageToken();
                        return Single.just(ctx);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(res -> {
                        if (isDisposed())
                            return Single.just(ctx);
                        if (ctx.hasMoreUris())
                            return loadImages(ctx);
                        return Single.just(ctx);
                    });
        }
    }


    /**
     * Retry from the error dialog requests a fresh session, whose result again goes to
     * sessionCallback.
     */
    public final FlowCallback retryCallback = () -> {
        Loggy.debug("UploadImagesFlow", "mOnRetry: [" + this + "]");
        startCreatingSession(this.sessionCallback);
    };

    /**
     * With signedOut set, onDismiss in a non-generic flow hands over to
     * GPPickerHostFragment.canStartUpload instead of uploading or opening a picker.
     */
    public final FlowCallback signOutCallback = () -> {
        Loggy.debug("UploadImagesFlow", "mOnSignOut: [" + this + "]");
        signedOut = true;
        postCallback(callback);
    };

    /**
     * The order matters. With nothing accepted, or anything rejected, nothing is auto-selected,
     * and onDismiss opens a gallery for manual choice. A count above maxCount asks the user
     * first. Otherwise all accepted images are taken.
     */
    public final FlowCallback imageListCallback = () -> {
        // Null when the list load failed; the flow goes on with no selection.
        if (imageList == null) {
            postCallback(callback);
            return;
        }
        Loggy.debug("UploadImagesFlow", "mOnImageList: [" + this + "]" +
                " has.outlaw: " + imageList.hasRejected() +
                " img.cnt: " + imageList.images.size());

        if (imageList.images.isEmpty()) {
            Loggy.debug("UploadImagesFlow", "mOnImageList: [" + this + "] no fine images");
            postCallback(callback);
        } else if (imageList.hasRejected()) {
            Loggy.debug("UploadImagesFlow", "mOnImageList: [" + this + "] has outlaw");
            postCallback(callback);
        } else if (imageList.images.size() > imageList.maxCount) {
            Loggy.debug("UploadImagesFlow", "mOnImageList: [" + this + "] too many");
            showTooManyImagesDialog(this.tooManyImagesCallback);
        } else {
            selectedImages = imageList.images;
            postCallback(callback);
        }
    };

    /**
     * Auto keeps the first maxCount accepted images, e.g. indexes 0 to 19 of 25 when there is room
     * for 20. Math.max turns negative room into an empty list, which onDismiss treats as no
     * selection. Manual leaves selectedImages unset.
     */
    public final FlowCallback tooManyImagesCallback = () -> {
        Loggy.debug("UploadImagesFlow", "mOnTooManyImages: [" + this + "] " + (autoAccept ? "auto" : "manual"));
        if (autoAccept)
            selectedImages = imageList.images.subList(0, Math.max(imageList.maxCount, 0));

        postCallback(callback);
    };

    /**
     * A null session means creation failed; the error dialog then offers retry or sign-out.
     */
    public final FlowCallback sessionCallback = new FlowCallback() {
        @Override
        public void execute() {
            Loggy.debug("UploadImagesFlow", "mOnSession: [" + UploadImagesFlow.this + "] - session: " + session);
            if (session != null) {
                postCallback(callback);
            } else {
                showErrorUi(tokenExpired, retryCallback, signOutCallback);
            }
        }
    };



    /**
     * Shows the loader and requests a session. On the main thread it either stores the session or
     * records whether the error was a token expiry. Both outcomes hide the loader and post the
     * given callback, which shadows the inherited callback field. Returns false only if the flow
     * is already disposed, otherwise whatever subscribeFlow returns.
     */
    public final boolean startCreatingSession(FlowCallback callback) {
        if (isDisposed())
            return false;

        fragment.showLoader2();

        return subscribeFlow(reactive.Single.from(
                GPPickerHostFragment.createSession(fragment.getMainActivity(), true)
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorResumeNext(err -> {
                            if (isDisposed())
                                return Single.never();

                            Loggy.debugThrowable("UploadImagesFlow", "startCreatingSession: [" + this + "] failed", err);
                            fragment.hideLoader2();
                            tokenExpired = err instanceof GPTokenExpiredException;
                            postCallback(callback);
                            return Single.never();
                        })
                        .doOnSuccess(sess -> {
                            if (isDisposed())
                                return;

                            Loggy.debug("UploadImagesFlow", "startCreatingSession: [" + this + "] session: " + sess);
                            fragment.hideLoader2();
                            session = sess;
                            postCallback(callback);
                        })));
    }

    /**
     * Same pattern as startCreatingSession, but for the image list. On success the batch is stored
     * in imageList; on failure imageList keeps its earlier value and only tokenExpired is updated.
     */
    public final boolean startGettingImageList(FlowCallback callback) {
        if (isDisposed())
            return false;

        fragment.showLoader2();

        return subscribeFlow(reactive.Single.from(
                loadImageList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .onErrorResumeNext(err -> {
                            if (isDisposed())
                                return Single.never();

                            Loggy.debugThrowable("UploadImagesFlow", "startGettingImageList: [" + this + "] failed", err);
                            fragment.hideLoader2();
                            tokenExpired = err instanceof GPTokenExpiredException;
                            postCallback(callback);
                            return Single.never();
                        })
                        .doOnSuccess(ctx -> {
                            if (isDisposed())
                                return;

                            Loggy.debug("UploadImagesFlow", "startGettingImageList: [" + this + "] ctx: " + ctx);
                            fragment.hideLoader2();
                            imageList = ctx;
                            postCallback(callback);
                        })));
    }

    /**
     * The message is chosen by the tokenExpired parameter, not the field. Each button posts its
     * callback only while the flow is not disposed.
     */
    public final boolean showErrorUi(boolean tokenExpired, FlowCallback onRetry, FlowCallback onSignOut) {
        if (isDisposed())
            return false;

        return showDialogWithButtons(
                fragment.getString(tokenExpired ? StringIds2.upload_error_token_expired : StringIds2.upload_error),

                fragment.getString(StringIds2.error_title),

                fragment.getString(StringIds2.retry),

                fragment.getString(StringIds2.sign_out),

                () -> {
                    if (isDisposed())
                        return;
                    Loggy.debug("UploadImagesFlow", "showErrorUi: [" + this + "] - retry");
                    postCallback(onRetry);
                },

                () -> {
                    if (isDisposed())
                        return;
                    Loggy.debug("UploadImagesFlow", "showErrorUi: [" + this + "] - sign-out");
                    postCallback(onSignOut);
                },

                null);
    }

    /**
     * Both buttons write autoAccept before posting the callback, so tooManyImagesCallback reads
     * the choice just made. The dismiss action only logs and posts nothing.
     */
    public boolean showTooManyImagesDialog(FlowCallback callback) {

        if (isDisposed())
            return false;

       return showDialog(
                fragment.getString(StringIds2.upload_too_many_images),

                null,

                null,

                0,

                fragment.getString(StringIds2.upload_too_many_images_auto),

                fragment.getString(StringIds2.upload_too_many_images_manual),

                () -> {
                    if (isDisposed())
                        return;
                    Loggy.debug("UploadImagesFlow", "showAskTooManyImagesUi: [" + this + "] - auto");
                    autoAccept = true;
                    postCallback(callback);
                },

                () -> {
                    if (isDisposed())
                        return;
                    Loggy.debug("UploadImagesFlow", "showAskTooManyImagesUi: [" + this + "] - manual");
                    autoAccept = false;
                    postCallback(callback);
                },


                () -> {
                    if (isDisposed())
                        return;
                    Loggy.debug("UploadImagesFlow", "showAskTooManyImagesUi: [" + this + "] - dismiss");
                },

                false);
    }

    /**
     * The branches are checked in order: sign-out (non-generic only) hands over to the picker host
     * check; SELECTED uploads or reopens a gallery; START opens the picker web view or host.
     */
    @Override
    public void onDismiss() {
        boolean isGeneric = flowKind == FlowKind.GENERIC;
        if (signedOut && !isGeneric) {
            GPPickerHostFragment.canStartUpload(fragment.getMainActivity(), galleryParameters);
        } else if (mode == Mode.SELECTED) {
            // A non-generic SELECTED flow without a session does nothing here.
            if (session != null || isGeneric) {
                // When forceManualSelection resolves enabled, any selection is ignored and the
                // gallery opens for a manual choice.
                boolean termsAccepted = fragment.getApp().getSettings().forceManualSelection.resolveEnabled();
                if (selectedImages != null && !selectedImages.isEmpty() && !termsAccepted) {
                    // Wrapped in a Runnable so it can run at once, or later from the terms flow
                    // below.
                    Runnable startUpload = () -> {
                        var albumParameters = galleryParameters.getAlbumParameters();
                        fragment.getApp().getAnalytics()
                                .trackPhotoSelected(
                                        albumParameters.getEventToken(),
                                        albumParameters.getCreationDate(),
                                        selectedImages.size(),
                                        isGeneric
                                                ? Analytics.PhotoSource.GENERIC
                                                : Analytics.PhotoSource.GOGGLE_PHOTOS,
                                        galleryParameters.isJustReopened(),
                                        galleryParameters.getGallerySourceButton());

                        Album album = galleryParameters.getAlbumParameters().getAlbum();
                        // These per-album values from the app are copied unchanged into every
                        // upload entry.
                        int maxImages = fragment.getApp().getUploadMaxSize(album);
                        int maxVideos = fragment.getApp().getUploadScaleSize(album);
                        int maxSounds = fragment.getApp().getUploadQuality(album);
                        boolean thumbnailsGeneration = fragment.getApp().getSettings().thumbnailsGeneration.resolveEnabled();

                        // Each selected image becomes one upload entry keyed by its image id, URL
                        // and creation time; generic and session-picked images get different
                        // source tags.
                        fragment.getApp().getProtocol()
                                .addUploads(selectedImages.stream()
                                                    .map(ex -> new UploadImageData(
                                                            album.getEventToken(),
                                                            isGeneric
                                                                ? "NATIVE"
                                                                : "PICASA",
                                                            "",
                                                            null,
                                                            isGeneric
                                                                ? "GALLERY"
                                                                : "PICASA",
                                                            ex.getUrl(),
                                                            ex.getCreateDateTime(),
                                                            ex.getImageId(),
                                                            maxImages,
                                                            maxVideos,
                                                            maxSounds,
                                                            thumbnailsGeneration,
                                                            false))
                                                    .collect(Collectors.toCollection(ArrayList::new)));

                        fragment.getApp().getAnalytics()
                                .trackPhotosAdded(album.getEventToken(),
                                                 album.getCreationDate(),
                                                 isGeneric
                                                        ? Analytics.PhotoSource.GENERIC
                                                        : Analytics.PhotoSource.GOGGLE_PHOTOS,
                                                 selectedImages.size(), false);
                        // After queuing: editing a closed album starts an edit flow with one fresh
                        // UUID for both uuid arguments; editing an open album reopens it;
                        // otherwise the gallery closes.
                        if (editExisting) {
                            if (album.isClosed()) {
                                String albumId = album.getEventToken();
                                String uuid = UUID.randomUUID().toString();
                                UploadImagesFlowEdit editFlow = new UploadImagesFlowEdit(
                                        fragment,
                                        FlowAlbumEdit.Mode.START,
                                        uuid,
                                        albumId,
                                        uuid,
                                        albumId);
                                editFlow.start();
                            } else {
                                fragment.getScreenManager().openAlbum(album);
                            }
                        }
                        else {
                            fragment.getScreenManager().closeGallery();
                        }
                    };

                    // If the current license version is not accepted, a terms flow runs first, and
                    // startUpload runs only from its openAlbum override.
                    if (!fragment.getApp().getSettings().isLicenseVersionAccepted()) {
                        new FlowAlbumAddImage(
                                fragment,
                                FlowAlbumAddImage.Mode.TERMS,
                                galleryParameters.getAlbumParameters().getAlbum(),
                                false) {
                            @Override
                            public void openAlbum(Album album, boolean justCreated, boolean approvedTerms) {
                                Loggy.debug("UploadImagesFlow", "onCompleted: [" + this + "] terms accepted - let's start upload");
                                startUpload.run();
                            }
                        }.execute();
                    } else {
                        startUpload.run();
                    }
                } else if (isGeneric) {
                    // With no usable selection, the gallery reopens over the same URIs, or over
                    // the session's picked items.
                    fragment.getScreenManager().openGenericGallery(galleryParameters, uris);
                } else {
                    fragment.getScreenManager().openGooglePhotosGallery(galleryParameters, session.getId());
                }
            }
        } else {
            // In START, HOST_WEBVIEW opens the web view only if session creation succeeded; the
            // other kinds open the picker host directly.
            if (flowKind == FlowKind.HOST_WEBVIEW) {
                if (session != null)
                    fragment.getScreenManager().openPickerWebView(galleryParameters, session);
            } else {
                fragment.getScreenManager().openPickerHost(galleryParameters);
            }
        }
    }
}
