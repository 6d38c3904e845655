/*
 * Lets a user rotate, flip and caption one album photo, previewing the edits on a medium-size copy
 * and then saving them. onCreate reads the album, image id and original caption from the
 * arguments, or restores the edits from saved state. onViewCreated wires the buttons and starts
 * the medium load, and each edit changes fields that updateImage re-applies to the preview. On
 * Next, saveOrExit chooses one path: a caption-only change goes through saveText, any pixel edit
 * downloads the full image, applies the same flip-then-rotate in startUpload and re-uploads it
 * with the caption, and no change just goes back. Network work is held in loader and Disposable
 * fields that onPause cancels and the completion callbacks clear to null.
 */
package app.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ExifBitmap;
import app.image.FaceDetectionUtility;
import app.image.FacesResult;
import app.image.ImageGenerator;
import app.image.ImageUtility;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.ui.TextEditDialogBuilder;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import il.co.eltevik.util.TextUtil;
import il.co.eltevik.view.RatioRelativeLayout;

import app.net.response.ProtocolResponse;

import image.ImageLoader;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.concurrent.Executors;


import io.reactivex.rxjava3.core.Observable;
import reactive.Single;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;


/**
 * The fragment displays an album photo for additional editing (rotate, flip, text).
 */
public class PhotoEditorFragment extends BaseFragment {

    /**
     * Argument keys written by setImageArgs; ARG_IMAGE_TEXT also serves as the unedited caption
     * that isTextChanged compares against.
     */
    private static final String ARG_ALBUM_INFO = "ARG_ALBUM_INFO";
    private static final String ARG_IMAGE_ID = "ARG_IMAGE_ID";
    private static final String ARG_IMAGE_TEXT = "ARG_IMAGE_TEXT";

    /**
     * Keys for the edit state kept across recreation; only the edits are saved, while album and
     * imageId are re-read from the arguments each time.
     */
    private static final String SAVE_ROTATION = "SAVE_ROTATION";
    private static final String SAVE_FLIP_HORIZONTAL = "SAVE_FLIP_HORIZONTAL";
    private static final String SAVE_FLIP_VERTICAL = "SAVE_FLIP_VERTICAL";
    private static final String SAVE_IMAGE_TEXT = "SAVE_IMAGE_TEXT";

    private static final String TAG = "PhotoEditorFragment";

    public Album album;
    public String imageId;
    public String imageText;

    /**
     * Degrees, changed only by rotateImage, which starting from 0 yields 270, 180, 90 and back to
     * 0, so the value stays in [0, 360).
     */
    public float rotation;
    /**
     * Flip flags describe the unrotated source, because both updateImage and startUpload flip
     * before rotating.
     */
    public boolean flipHorizontal;
    public boolean flipVertical;

    /**
     * Preview source, assigned only by the load callback; every preview render starts again from
     * it.
     */
    public Bitmap mediumBitmap;

    /**
     * Non-null while a medium load is in flight; isMediumLoaded treats a pending load as not
     * ready, and onResume restarts loading only when this is null.
     */
    public ImageLoader loadRequest;
    /**
     * Each Disposable is non-null only while its request runs; the matching cancel method disposes
     * and clears it, and onPause calls all of them.
     */
    public Disposable downloadRequest;
    public Disposable uploadRequest;
    public Disposable deleteRequest;
    public Disposable textRequest;

    /**
     * Must be called before the fragment is created, because onCreate reads these arguments
     * without a null check.
     */
    public void setImageArgs(final Album album,
                             final String imageId,
                             final String imageText) {
        final Bundle args = new Bundle();
        args.putSerializable(ARG_ALBUM_INFO, album);
        args.putString(ARG_IMAGE_ID, imageId);
        args.putString(ARG_IMAGE_TEXT, imageText);
        setArguments(args);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Album and imageId always come from the arguments, even after recreation, so they are not
        // part of the saved state.
        album = (Album)getArguments().getSerializable(ARG_ALBUM_INFO);
        imageId = getArguments().getString(ARG_IMAGE_ID);
        // Saved edits take priority over the arguments; without saved state the editor starts
        // unedited and a missing caption becomes an empty string, since later code calls isEmpty
        // and equals on imageText directly.
        if (savedInstanceState != null) {
            rotation = savedInstanceState.getFloat(SAVE_ROTATION);
            flipHorizontal = savedInstanceState.getBoolean(SAVE_FLIP_HORIZONTAL);
            flipVertical = savedInstanceState.getBoolean(SAVE_FLIP_VERTICAL);
            imageText = savedInstanceState.getString(SAVE_IMAGE_TEXT);
        } else {
            rotation = 0;
            flipHorizontal = false;
            flipVertical = false;
            final String text = getArguments().getString(ARG_IMAGE_TEXT);
            imageText = text != null ? text : "";
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.photo_editor_fragment, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Cancels every in-flight request; onResume restarts only the medium load, so an
        // interrupted upload, delete or caption save needs the user to press again.
        cancelMediumLoad();
        cancelDelete();
        cancelDownload();
        cancelUpload();
        cancelTextRequest();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts a medium load that was cancelled while paused.
        if (getView() != null && mediumBitmap == null && loadRequest == null) {
            loadMediumImage();
        }
        updateControls();
        getApp().getAnalytics().trackScreen("Photo Editor");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(SAVE_ROTATION, rotation);
        outState.putBoolean(SAVE_FLIP_HORIZONTAL, flipHorizontal);
        outState.putBoolean(SAVE_FLIP_VERTICAL, flipVertical);
        outState.putString(SAVE_IMAGE_TEXT, imageText);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View deleteButton = view.findViewById(ViewIds.photoEditor_delete_button);
        // The cover image cannot be deleted: its button is dimmed and gets no listener, and
        // updateControls also keeps it disabled.
        if (isCoverImage()) {
            deleteButton.setAlpha(0.3F);
        } else {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Checked again at click time because the listener is attached before the
                    // medium image arrives.
                    if (!isMediumLoaded()) {
                        Loggy.debug(TAG, "onViewCreated.delete.click: medium is not loaded yet - let's wait");
                        return;
                    }
                    if (isCoverImage()) {
                        Loggy.debug(TAG, "onViewCreated.delete.click: it is cover image - cannot delete it");
                        return;
                    }
                    // Deletion is permanent, so deleteImage runs only from the confirm callback.
                    showConfirm(getString(StringIds.str_70_your_photo_will_be_permanently_deleted),
                            getString(StringIds.str_77_yes),
                            getString(StringIds.str_13_no),
                            new ActionCallback() {
                                @Override
                                public void onConfirm() {
                                    deleteImage();
                                }
                            }, null);
                }
            });
        }

        final View editTextButton = view.findViewById(ViewIds.photoEditor_edit_text);
        editTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Caption editing needs no loaded image, matching updateControls, which always
                // enables this button.
                editText();
            }
        });

        final View flipButton = view.findViewById(ViewIds.photoEditor_flip_button);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!isMediumLoaded()) {
                    Loggy.debug(TAG, "onViewCreated.flip.click: medium is not loaded yet - let's wait");
                    return;
                }
                flipImage();
            }
        });

        final View rotateButton = view.findViewById(ViewIds.photoEditor_rotate_button);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!isMediumLoaded()) {
                    Loggy.debug(TAG, "onViewCreated.turn.click: medium is not loaded yet - let's wait");
                    return;
                }
                rotateImage();
            }
        });

        // Shows or hides the caption for the current imageText, including a caption restored from
        // saved state.
        updateTextView();

        final ImageView imageView = (ImageView)view.findViewById(ViewIds.photoEditor_photo_image);
        // Placeholder shown until a bitmap arrives; it stays if the load fails.
        imageView.setImageResource(DrawableIds.image_not_available);

        // Starting the load here sets loadRequest, so the onResume that follows sees it non-null
        // and does not start a second load.
        loadMediumImage();
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.str_124_edit_photo));
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.str_143_next);
    }

    @Override
    public void onNextClick() {
        saveOrExit();
    }

    @Override
    public boolean onBackPressed2() {
        // Only rotation and flips count here, so a caption-only change is dropped on back without
        // a prompt; returning true consumes the back press while the dialog is shown.
        if (hasEdits()) {
            showConfirm(getString(StringIds.str_discard_changes_message),
                    getString(StringIds.str_discard_changes_confirm),
                    getString(StringIds.str_discard_changes_cancel),
                    new ActionCallback() {
                        @Override
                        public void onConfirm() {
                            getScreenManager().goBack();
                        }
                    }, null);
            return true;
        } else {
            return super.onBackPressed2();
        }
    }

    /**
     * Trace: caption edited only leads to saveText; one rotation (rotation 270), with or without a
     * caption edit, leads to uploadImage, whose upload carries imageText too; nothing changed goes
     * back without any request.
     */
    private void saveOrExit() {
        final boolean hasTextChange = isTextChanged();
        final boolean hasEdits = hasEdits();
        if (hasTextChange && !hasEdits) { // only need to save text
            saveText();
        } else if (hasEdits) { // upload the edited image
            uploadImage();
        } else { // nothing changed
            getScreenManager().goBack();
        }
    }

    private boolean hasEdits() {
        // Two flips on the same axis cancel and count as no edit, but flipping both axes is still
        // an edit even though it looks like a 180-degree turn.
        return rotation != 0 || flipHorizontal || flipVertical;
    }

    private boolean isTextChanged() {
        // The baseline is the caption passed in the arguments, with null read as empty, so
        // clearing a caption that was never set counts as unchanged.
        String prevText = getArguments().getString(ARG_IMAGE_TEXT);
        if (prevText == null)
            prevText = "";
        return !imageText.equals(prevText);
    }

    public final void cancelDownload() {
        if (downloadRequest != null) {
            downloadRequest.dispose();
            downloadRequest = null;
        }
    }

    public final void cancelUpload() {
        if (uploadRequest != null) {
            uploadRequest.dispose();
            uploadRequest = null;
        }
    }

    public final void cancelDelete() {
        if (deleteRequest != null) {
            deleteRequest.dispose();
            deleteRequest = null;
        }
    }

    public final void cancelMediumLoad() {
        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }
    }

    public final void cancelTextRequest() {
        if (textRequest != null) {
            textRequest.dispose();
            textRequest = null;
        }
    }

    public final void loadMediumImage() {
        cancelMediumLoad();
        // Any previous load is cancelled first so that only one callback can write mediumBitmap.
        loadRequest = getApp().getImageLoaderManager().loadImage(album.getEventToken(), imageId, LupaImageLoaderSize.MEDIUM,
                bitmap -> {
                    // Cleared before updateImage and updateControls so isMediumLoaded already
                    // reports true when the buttons are re-enabled. On a null bitmap mediumBitmap
                    // keeps its previous value and only the error is shown.
                    loadRequest = null;
                    Loggy.debug(TAG, "startLoadMediumImage: got: " + (bitmap != null) +
                            (bitmap != null ? " w: " + bitmap.getWidth() + " h: " + bitmap.getHeight() : ""));
                    if (bitmap != null) {
                        mediumBitmap = bitmap;
                        updateImage();
                    } else {
                        showDefaultError();
                    }
                    updateControls();
                });
    }

    public final void deleteImage() {
        performDelete();
    }

    public final boolean isMediumLoaded() {
        // Gate for flip, rotate and delete: true only with a bitmap and no load pending.
        return mediumBitmap != null && loadRequest == null;
    }

    public final void flipImage() {
        // The flip button mirrors what the user sees left to right. At 0 or 180 degrees the
        // source's horizontal axis is still horizontal on screen, but at 90 or 270 it is shown
        // vertically, and because flips are applied before rotation the vertical flag must toggle
        // instead.
        if (rotation == 0 || rotation == 180) {
            flipHorizontal = !flipHorizontal;
        } else {
            flipVertical = !flipVertical;
        }
        updateImage();
        refreshOptionsMenu();
    }

    public final void rotateImage() {
        // Steps by -90 and normalises into [0, 360): from 0, -90 % 360 = -90, plus 360 = 270, %
        // 360 = 270; then 180, 90 and 0. Java's % keeps the sign of the dividend, so 360 is added
        // before the final modulo.
        rotation = (((rotation + -90) % 360) + 360) % 360;
        updateImage();
        refreshOptionsMenu();
    }

    public final void editText() {
        // The dialog only updates imageText and the label; nothing is sent until saveOrExit.
        new TextEditDialogBuilder(getContext()).buildDialog(
                TextEditDialogBuilder.DialogConfig.of(imageText, TextEditDialogBuilder.Mode.IMAGE_TEXT,
                        text -> {
                            imageText = text;
                            updateTextView();
                            refreshOptionsMenu();
                        })).show();
    }

    public final boolean isCoverImage() {
        // TextUtils.equals accepts null on either side, so a missing cover id does not throw and
        // does not match a non-null imageId.
        return TextUtils.equals(album.getCoverImageId(), imageId);
    }

    public final void uploadImage() {
        // Fetches the full image bytes rather than reusing the medium-size preview, so the edits
        // are applied to the full image before upload.
        cancelDownload();
        // Download actual pixels, then upload all
        setLoadingState(true);
        // Results are observed on the main thread because both callbacks touch fields and views.
        downloadRequest = getApp().getProtocol().downloadImage(album.getEventToken(), imageId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    downloadRequest = null;
                    startUpload(bytes);
                }, throwable -> {
                    downloadRequest = null;
                    // Logs, clears the loading state and shows a generic error.
                    Loggy.errorThrowable(TAG, "error while loading image ", throwable);
                    setLoadingState(false);
                    refreshOptionsMenu();
                    showGenericError();
                });
        refreshOptionsMenu();
    }

    public final void updateImage() {
        final ImageUtility imageManager = new ImageUtility();
        // Same flip-then-rotate order as startUpload, so the preview matches the uploaded result;
        // each call starts from mediumBitmap with the current flags instead of stacking on the
        // last render. Requires mediumBitmap to be non-null, which the load callback and the
        // isMediumLoaded checks before flip and rotate ensure.
        Bitmap bitmapRotated = mediumBitmap;
        if (flipHorizontal || flipVertical)
            bitmapRotated = imageManager.flip(bitmapRotated, flipHorizontal, flipVertical);
        if (rotation != 0)
            bitmapRotated = imageManager.rotate(bitmapRotated, rotation);

        final View contentView = getView();
        if (contentView != null) {
            // Ratio of the transformed bitmap: a 400x300 medium rotated by 90 or 270 degrees
            // becomes 300x400, giving 300/400 = 0.75, so the container turns portrait.
            final float aspectRatio = (float)bitmapRotated.getWidth() / bitmapRotated.getHeight();
            final RatioRelativeLayout container = (RatioRelativeLayout)contentView.findViewById(ViewIds.photoEditor_photo_container);
            container.setAspectRatio(aspectRatio, 0);

            final ImageView imageView = (ImageView)getView().findViewById(ViewIds.photoEditor_photo_image);
            imageView.setImageBitmap(bitmapRotated);
        }
    }

    private void updateControls() {
        final View contentView = getView();
        if (contentView == null)
            return;

        final boolean mediumBitmapReady = isMediumLoaded();

        final View deleteButton = contentView.findViewById(ViewIds.photoEditor_delete_button);
        // The cover image stays dimmed and disabled whatever the load state; other images enable
        // delete once the medium bitmap is ready.
        deleteButton.setAlpha(isCoverImage() ? 0.3F : 1.0F);
        deleteButton.setEnabled(mediumBitmapReady && !isCoverImage());

        final View editTextButton = contentView.findViewById(ViewIds.photoEditor_edit_text);
        editTextButton.setEnabled(true);

        final View flipButton = contentView.findViewById(ViewIds.photoEditor_flip_button);
        flipButton.setEnabled(mediumBitmapReady);

        final View rotateButton = contentView.findViewById(ViewIds.photoEditor_rotate_button);
        rotateButton.setEnabled(mediumBitmapReady);
    }

    public final void updateTextView() {
        if (getView() == null)
            return;
        final TextView textView = (TextView)getView().findViewById(ViewIds.photoEditor_image_text);
        // An empty caption hides the label entirely instead of showing blank text.
        if (imageText.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(imageText);
            textView.setVisibility(View.VISIBLE);
        }
    }

    public final void performDelete() {
        cancelDelete();
        // The response callback logs, shows the error through handleError and returns
        // Single.never(), which never emits, so goBack in doOnSuccess is reached only when
        // deletion succeeds.
        deleteRequest = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().deleteImage(album.getEventToken(), imageId, getApp().getSettings().apiUseImageDeleter.getValue()),
                response -> {
                    Loggy.warn(TAG, "Error with deleting image");
                    handleError(response);
                    return Single.never();
                }, null).doOnSuccess(result -> {
                    getApp().getAnalytics().trackBookPhotoDeleted(album.getEventToken());
                    getScreenManager().goBack();
                }).doFinally(() -> {
                    // Runs on termination or disposal, so the loader is hidden and the field
                    // cleared whichever way the request ends.
                    hideLoader2();
                    deleteRequest = null;
                }).subscribe();
    }

    public final void saveText() {
        cancelTextRequest();
        // A caption-only save skips any image transfer; as with delete, the error path never
        // emits, so analytics and goBack run only on success.
        textRequest = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().setImageText(album.getEventToken(), imageId, imageText),
                response -> {
                    Loggy.warn(TAG, "Error with changing text for image");
                    handleError(response);
                    return Single.never();
                }, null).doOnSuccess(result -> {
                    getApp().getAnalytics().trackBookPhotoText(album.getEventToken());
                    getScreenManager().goBack();
                }).doFinally(() -> textRequest = null).subscribe();
    }

    public final void startUpload(final byte[] imageData) {
        cancelUpload();

        // Quality and the face-detection setting are read once on the main thread before the chain
        // switches threads; the same quality goes to both encoding and the upload call.
        final int quality = getApp().getUploadQuality(album);
        final boolean detectFaces = getApp().getSettings().needFaces.getValue();
        Loggy.debug(TAG, "startUpload: quality: " + quality + " faces: " + detectFaces);

        showLoader2();
        uploadRequest = ImageGenerator.decodeBytes(imageData)
                .observeOn(Schedulers.computation())
                .map(exifBitmap -> {
                    Bitmap bitmap = exifBitmap.getBitmap();
                    final ImageUtility imageManager = new ImageUtility();
                    if (flipHorizontal || flipVertical) {
                        bitmap = imageManager.flip(bitmap, flipHorizontal, flipVertical);
                    }
                    if (rotation != 0) {
                        bitmap = imageManager.rotate(bitmap, rotation);
                    }
                    return new ExifBitmap(bitmap, exifBitmap.getExif());
                })
                .flatMap(exifBitmap -> {
                    // With detection off, an empty face list is wrapped so encodeFaces receives
                    // the same FacesResult shape either way.
                    if (!detectFaces) {
                        return Observable.just(new FacesResult(exifBitmap, new ArrayList<>()));
                    } else {
                        return FaceDetectionUtility.detectFacesFromImage(exifBitmap);
                    }
                })
                .observeOn(Schedulers.computation())
                .flatMap(facesResult -> ImageGenerator.encodeFaces(facesResult, quality, 0L, true))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(labeledImage -> {
                    // An empty caption is sent as null; when pixel edits exist this upload is the
                    // only place the caption is saved.
                    final String text = imageText.isEmpty() ? null : imageText;
                    return getApp().getProtocol().uploadImage(album.getEventToken(), imageId, "NATIVE", text, null,
                            quality, labeledImage.getFaces(), labeledImage.getBytes()).toObservable();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    uploadRequest = null;
                    hideLoader2();

                    // A response that arrives but reports failure goes to handleError, while a
                    // thrown error gets the generic message in the error callback.
                    if (response.isSuccess()) {
                        if (isTextChanged())
                            getApp().getAnalytics().trackBookPhotoText(album.getEventToken());
                        // Removes the cached entry for this image and requests the medium size
                        // again now that the server holds the edited version.
                        getApp().getImageCache().removeImage(album.getEventToken(), imageId);

                        getApp().getImageLoaderManager().preloadImage(album.getEventToken(), imageId, LupaImageLoaderSize.MEDIUM);

                        getScreenManager().goBack();
                    } else {
                        handleError(response);
                        refreshOptionsMenu();
                    }
                }, throwable -> {
                    Loggy.errorThrowable(TAG, "error while uploading image", throwable);
                    uploadRequest = null;
                    hideLoader2();
                    refreshOptionsMenu();
                    showGenericError();
                });
    }

    /**
     * Three outcomes: one error code gets a dialog whose text depends on ownership; the
     * in-production message only invalidates the activity's options menu, with no dialog; anything
     * else goes to reportError.
     */
    private void handleError(final ProtocolResponse response) {
        // album closed for editing
        if (response.getErrorCode() == 80) {
            // Non-owners are told the owner's name; an owner, or a null album, gets the plain
            // message.
            if (album != null && !album.isAlbumOwner()) {
                showDialog(
                        getString(StringIds.str_252_editing_has_been_disabled_because_album_has_been_closed_for_editing_by_album_owner,
                                TextUtil.withDirectionMark(album.getOwnerName())),
                        getString(StringIds.str_96_ok), getString(StringIds.str_dialog_title));
            } else {
                showDialog(getString(StringIds.str_album_closed_for_editing),
                        getString(StringIds.str_96_ok), getString(StringIds.str_dialog_title));
            }
        } else if (TextUtils.equals(response.getErrorMessage(), "ERROR_ALBUM_IN_PRODUCTION")) {
            getMainActivity().invalidateOptionsMenu();
        } else {
            reportError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);
        }
    }

}
