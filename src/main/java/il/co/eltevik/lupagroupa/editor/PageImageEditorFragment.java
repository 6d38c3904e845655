/*
 * Lets the user fit one photo into a page slot by flipping, quarter-turning and skewing it through
 * an AlignImageView, and, on non-cover pages, by adding a short caption. On each resume it
 * downloads the medium-size image and then this image's album record. It decodes the bitmap on a
 * computation thread, builds or rebuilds cropData from the argument FlipImageInfo, and derives
 * guide colours from the image palette before handing everything to the view. The view reports
 * each edit back into cropData, which drives the flip-button tints, the change checks and the
 * percent crop rectangle. Save compares against the argument info and returns either that info or
 * a rebuilt FlipImageInfo to the screen manager, and the edit state survives recreation through
 * the saved-instance bundle.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import app.image.ImageUtility;
import app.image.LoadedImage;
import app.image.Size2;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.protocol.groupa.EventInfoResponse;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;
import il.co.eltevik.view.AlignImageView;
import il.co.eltevik.view.CropImageBaseView;
import il.co.eltevik.view.CropImageGrid;
import il.co.eltevik.view.RatioRelativeLayout;
import il.co.eltevik.view.RulerView;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Single;

import com.google.gson.annotations.SerializedName;

import textfilter.MaxLengthFilter;
import textfilter.NewlineStripFilter;

public class PageImageEditorFragment extends BaseFragment {

    private static final String TAG = "ImageEditorFragment";

    /**
     * onViewCreated passes one more than this to MaxLengthFilter, while validateAndShowError and
     * isTextValid reject trimmed text longer than this value.
     */
    private static final int TEXT_MAX_LENGTH = 21;

    /**
     * Argument keys written by populateArguments and read in onCreate, onViewCreated,
     * loadCurrentImage, onNextClick and the change checks.
     */
    private static final java.lang.String ARGS_MINIMUM_IMAGE_SIZE = "ARG_MINIMUM_IMAGE_SIZE";
    private static final java.lang.String ARGS_IMAGE_INFO = "ARG_IMAGE_INFO";
    private static final java.lang.String ARGS_IS_COVER = "ARG_IS_COVER";
    private static final java.lang.String ARGS_CAN_DELETE = "ARG_CAN_DELETE";
    private static final java.lang.String ARGS_LOCKED_IMAGES = "ARG_LOCKED_IMAGES";
    private static final java.lang.String ARGS_GUIDES = "ARG_GUIDES";
    private static final java.lang.String ARGS_DEBUG_ZOOM = "ARG_DEBUG_ZOOM";

    /**
     * Saved-state keys, each written in onSaveInstanceState and read back in onCreate; adding a
     * saved field needs both a put and a matching get.
     */
    private static final java.lang.String SAVE_IMAGE_TEXT = "SAVE_IMAGE_TEXT";
    private static final java.lang.String SAVE_EDIT_MODE = "SAVE_EDIT_MODE";
    private static final java.lang.String SAVE_IMAGE_SOURCE = "SAVE_IMAGE_SOURCE";
    private static final java.lang.String SAVE_IMAGE_UNIQUE_ID = "SAVE_IMAGE_UNIQUE_ID";
    private static final java.lang.String SAVE_CROP_IMAGE_DATA = "SAVE_CROP_IMAGE_DATA";
    private static final java.lang.String SAVE_IMAGE_GUIDE_COLOR = "SAVE_IMAGE_GUIDE_COLOR";
    private static final String SAVE_IMAGE_GUIDE_BACK_COLOR = "SAVE_IMAGE_GUIDE_BACK_COLOR";
    private static final String SAVE_ZOOM_MATH = "SAVE_ZOOM_MATH";
    private static final String SAVE_LOCKED_IMAGES = "SAVE_LOCKED_IMAGES";

    /**
     * Serializable wrapper that lets the guide rectangles travel as a single bundle argument; a
     * null collection gives an empty list rather than a null one.
     */
    public static class GuidesListV implements Serializable {
        public static final long serialVersionUID = 1L;

        /**
         * Handed directly to CropImageGrid.setGuides in onViewCreated.
         */
        final ArrayList<PageItemPercentRect> values = new ArrayList<>();

        public GuidesListV(Collection<PageItemPercentRect> aCollection) {
            if (aCollection != null) {
                values.addAll(aCollection);
            }
        }
    }

    /**
     * Read from settings in every onCreate and not saved with the instance state.
     */
    public CropImageGrid.BleedGuideMode guideMode;
    /**
     * Source of the image being edited; it is swapped by pendingInfo and compared with the
     * argument source in hasCropChanged.
     */
    public String imageSource;
    public int imageUniqueId;
    /**
     * Raw caption as typed, untrimmed; trimming happens only in the checks and on save.
     */
    public String imageText;
    /**
     * Replacement image set through setPendingInfo and consumed once by the next onViewCreated.
     */
    public FlipImageInfo pendingInfo;
    /**
     * Saved by ordinal, so reordering the EditMode constants changes which mode a restored
     * instance opens in.
     */
    public EditMode editMode;
    /**
     * Built from the album record during a load and stays null until the first load succeeds.
     */
    public BookZoomMath zoomMath;
    public GuidesListV guides;
    /**
     * Handle of the in-flight load; it is cleared when the load finishes, fails or is cancelled.
     */
    public Disposable loadDisposable;
    /**
     * Null until the first load builds it; after that the view's data listener replaces it on
     * every edit.
     */
    public CropImageData cropData;
    /**
     * Palette-derived guide colours; both are set to 0 when no swatch is found or palette
     * generation fails.
     */
    public int guideColor;
    public int guideBackColor;
    public ArrayList<String> lockedImages;

    public enum EditMode {
        NONE, CROP, TEXT
    }

    /**
     * Restores every edit field from the bundle after recreation; otherwise it seeds them from the
     * argument FlipImageInfo and starts in CROP mode. The guides and guideMode are read in both
     * cases.
     */
    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        guideMode = getApp().getSettings().debugPhotoEffectsGuideMode.read();
        guides = (GuidesListV) getArguments().getSerializable(ARGS_GUIDES);

        if (aSavedInstanceState != null) {
            cropData = (CropImageData) aSavedInstanceState.getSerializable(SAVE_CROP_IMAGE_DATA);
            imageSource = aSavedInstanceState.getString(SAVE_IMAGE_SOURCE);
            imageUniqueId = aSavedInstanceState.getInt(SAVE_IMAGE_UNIQUE_ID);
            imageText = aSavedInstanceState.getString(SAVE_IMAGE_TEXT);
            // Indexes values() with the ordinal that onSaveInstanceState stored, so the two must
            // stay in step.
            editMode = EditMode.values()[aSavedInstanceState.getInt(SAVE_EDIT_MODE)];
            guideColor = aSavedInstanceState.getInt(SAVE_IMAGE_GUIDE_COLOR);
            guideBackColor = aSavedInstanceState.getInt(SAVE_IMAGE_GUIDE_BACK_COLOR);
            zoomMath = (BookZoomMath) aSavedInstanceState.getSerializable(SAVE_ZOOM_MATH);
            lockedImages = (ArrayList<String>) aSavedInstanceState.getSerializable(SAVE_LOCKED_IMAGES);

        } else {

            // copy arguments values:
            FlipImageInfo imageInfo = (FlipImageInfo) getArguments().getSerializable(ARGS_IMAGE_INFO);
            // The argument image info must be present; a missing one fails here on first creation.
            imageSource = imageInfo.getSource();
            imageUniqueId = imageInfo.getUniqueId();
            imageText = imageInfo.getText();
            // Normalised to an empty string so the trim calls in isTextValid, hasTextChanged and
            // onNextClick never see null.
            if (imageText == null) {
                imageText = "";
            }
            editMode = EditMode.CROP;
            // A fresh list is used when none was passed, because onViewCreated adds to it and
            // removes from it.
            lockedImages = getArguments().getStringArrayList(ARGS_LOCKED_IMAGES);
            if (lockedImages == null) {
                lockedImages = new ArrayList<>();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.fragment_flip_page_image_editor, container, savedInstanceState);
    }

    /**
     * Disposes any running load so its subscriber does not update views after pause; onResume
     * starts a new load.
     */
    @Override
    public void onPause() {
        cancelLoading();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume from the current imageSource, which may have been replaced by
        // pendingInfo in onViewCreated.
        loadCurrentImage(imageSource);
        getApp().getAnalytics().trackScreen("Page Image Editor");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_IMAGE_TEXT, imageText);
        // The enum is stored as its ordinal and restored by indexing EditMode.values().
        outState.putInt(SAVE_EDIT_MODE, editMode.ordinal());
        outState.putString(SAVE_IMAGE_SOURCE, imageSource);
        outState.putInt(SAVE_IMAGE_UNIQUE_ID, imageUniqueId);
        outState.putSerializable(SAVE_CROP_IMAGE_DATA, cropData);
        outState.putInt(SAVE_IMAGE_GUIDE_COLOR, guideColor);
        outState.putInt(SAVE_IMAGE_GUIDE_BACK_COLOR, guideBackColor);
        outState.putSerializable(SAVE_ZOOM_MATH, zoomMath);
        outState.putStringArrayList(SAVE_LOCKED_IMAGES, lockedImages);
    }

    @Override
    public String getNextButtonText() {
        return getString(R.string.LUPA_GROUPA_EDITOR_SAVE);
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    /**
     * Wires the delete, caption, ruler, flip, rotate and cover controls and the debug zoom tap. It
     * then applies any pending replacement image and sets up the guide grid; the image itself
     * arrives later from loadCurrentImage.
     */
    @Override
    public void onViewCreated(View aView, Bundle aSavedInstanceState) {
        super.onViewCreated(aView, aSavedInstanceState);

        Bundle arguments = getArguments();

        boolean canDelete = arguments.getBoolean(ARGS_CAN_DELETE);
        boolean isCover = arguments.getBoolean(ARGS_IS_COVER);

        // get views:
        View deleteButton = aView.findViewById(R.id.ib_delete);
        TextInputLayout editText = aView.findViewById(R.id.et_text);
        View textButton = aView.findViewById(R.id.b_text);
        RulerView rulerView = aView.findViewById(R.id.view_angle);
        View resetImageButton = aView.findViewById(R.id.b_reset_position);
        View autoImageButton = aView.findViewById(R.id.b_file_image);
        View alignImageButton = aView.findViewById(R.id.b_align);
        View zoomFullButton = aView.findViewById(R.id.b_zoom_full);
        View coverButton = aView.findViewById(R.id.b_cover);
        AlignImageView alignImageView = aView.findViewById(R.id.nv_image);

        if (canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
            // After confirmation, the untouched argument info is returned with the delete flag set
            // to true.
            deleteButton.setOnClickListener(theView -> {
                String title = getString(R.string.LUPA_GROUPA_EDITOR_DELETE_PHOTO);
                String messageNo = getString(R.string.LUPA_GROUPA_EDITOR_NO_CAPS);
                String messageYes = getString(R.string.LUPA_GROUPA_EDITOR_YES_CAPS);

                showDialogWithTwoButtons(title, messageNo, messageYes, () -> {
                    FlipImageInfo imageInfo = (FlipImageInfo) arguments.getSerializable(ARGS_IMAGE_INFO);
                    getScreenManager().returnImageEditResult(this, imageInfo, true);
                }, null);
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        // Covers have no caption, so the text tab is hidden and imageText keeps whatever value it
        // already has.
        if (isCover) {
            textButton.setVisibility(View.GONE);
        } else {
            textButton.setVisibility(View.VISIBLE);
            editText.setCounterMaxLength(TEXT_MAX_LENGTH);
            TextInputEditText textView = aView.findViewById(R.id.et_text_input);
            MaxLengthFilter maxLengthFilter = new MaxLengthFilter(TEXT_MAX_LENGTH + 1, null, null);
            textView.setFilters(new InputFilter[]{new NewlineStripFilter(), maxLengthFilter});
            // Text is pushed into the field before the watcher is attached, so restoring it does
            // not run validation or refresh the menu.
            if (!TextUtils.isEmpty(imageText)) {
                textView.setText(imageText);
            }
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence aText, int aI, int aI1, int aI2) {
                }

                @Override
                public void beforeTextChanged(CharSequence aText, int aI, int aI1, int aI2) {
                }

                @Override
                public void afterTextChanged(Editable aText) {
                    String currentText = aText.toString();
                    validateAndShowError(currentText, editText);
                    imageText = currentText;
                    refreshOptionsMenu();
                }
            });
        }

        // setup align slider:
        rulerView.setListener((aValue, aInvalidate) -> {
            View view = getView();
            if (view != null) {
                AlignImageView imageView = view.findViewById(R.id.nv_image);
                // The ruler value is the negated skew angle. applyLoadedImage negates the stored skew
                // angle the same way when it sets the ruler.
                imageView.setSkewAngle(-aValue);
                // Grid lines are turned on when the ruler reports aInvalidate as false and turned
                // off when it reports true.
                setGridVisible(!aInvalidate);
                refreshOptionsMenu();
            }
        });

        // Switching to the caption panel needs cropData, which exists only after an image has
        // loaded.
        textButton.setOnClickListener(theView -> {
            if (cropData != null) {
                editMode = EditMode.TEXT;
                updateEditModeViews();
                refreshOptionsMenu();
            }
        });

        // This button flips the image horizontally and returns to crop mode; it needs a loaded
        // image.
        resetImageButton.setOnClickListener(theView -> {
            View view = getView();
            if (view != null && cropData != null) {
                editMode = EditMode.CROP;
                alignImageView.flipHorizontally();
                updateEditModeViews();
            }
        });

        // This button flips the image vertically and, like the horizontal flip, does nothing
        // before an image has loaded.
        zoomFullButton.setOnClickListener(theView -> {
            View view = getView();
            if (view != null && cropData != null) {
                editMode = EditMode.CROP;
                alignImageView.flipVertically();
                updateEditModeViews();
            }
        });

        // Turns the image by a quarter and returns to crop mode; unlike the flip buttons it does
        // not check cropData.
        alignImageButton.setOnClickListener(theView -> {
            View view = getView();
            if (view != null) {
                editMode = EditMode.CROP;
                alignImageView.rotateQuarterTurn();
                updateEditModeViews();
            }
        });

        // Only switches the panel back to crop mode.
        autoImageButton.setOnClickListener(theView -> {
            View view = getView();
            if (view != null) {
                editMode = EditMode.CROP;
                updateEditModeViews();
            }
        });

        // album/cover handling:
        if (!isCover) {
            // Only covers get this button, which opens image selection with the locked list and
            // true.
            coverButton.setVisibility(View.GONE);
        } else {
            coverButton.setOnClickListener(theView -> getScreenManager().openImageSelection(this, getEventToken(), lockedImages, true));
        }

        // The view hands over its current crop state; cropData is replaced with it, and the flip
        // tints and Save state are recomputed.
        alignImageView.setImageDataListener(aData -> {
            cropData = aData;
            updateCropButtons();
            refreshOptionsMenu();
        });
        // When debug zoom is enabled, tapping the image shows zoomMath's description of the
        // current crop with a Copy button; both zoomMath and cropData must exist.
        if (getApp().getSettings().debugZoomEnabled.resolveEnabled()) {
            alignImageView.setOnClickListener(theView -> {
                if (zoomMath == null) {
                    Loggy.debug(TAG, "onViewCreated.ZoomDebug: no zoom value");
                    return;
                }
                if (cropData == null) {
                    Loggy.debug(TAG, "onViewCreated.ZoomDebug: no crop image data");
                    return;
                }
                FlipImageCropPosition cropPosition = getCropPosition();
                double angle = cropData.getSkewAngle();
                ExifRotation orientation = new ExifRotation(cropData.getNormalizedRotation(),
                        cropData.isFlipHorizontal(), cropData.isFlipVertical());
                CharSequence s = zoomMath.describe(cropPosition.getWidth(), cropPosition.getHeight(), angle, orientation);

                showDialogWithTitleAndButton(s, "Zoom", "Copy", () -> {
                    ClipData clip = ClipData.newPlainText("Zoom", s.toString());
                    ClipboardManager clipboard = (ClipboardManager) aView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(clip);
                });
            });
        }

        // Applies a replacement image once: the old source is unlocked, the new one locked, and
        // the ruler reset after layout. cropData is kept, but loadCurrentImage sees its id differs
        // from the new source and rebuilds it.
        if (pendingInfo != null) {
            lockedImages.remove(imageSource);
            imageSource = pendingInfo.getSource();
            lockedImages.add(imageSource);
            imageUniqueId = pendingInfo.getUniqueId();
            rulerView.post(rulerView::reset);
            pendingInfo = null;
        }

        updateEditModeViews();

        refreshOptionsMenu();

        CropImageGrid cropImageGrid = aView.findViewById(R.id.view_crop);
        // guides is always present when populateArguments was used, because that method wraps even
        // a null list.
        cropImageGrid.setGuides(guides.values);
        cropImageGrid.setGuideColor(guideColor);
        cropImageGrid.setGuideMode(guideMode);
        // The grid view is made visible with its lines off until the ruler starts moving.
        setGridVisible(false);
    }

    // validates the text and shows an error on the input layout
    public final void validateAndShowError(String aText, TextInputLayout view) {
        // The character check runs before the length check and wins: disallowed text shows only
        // the invalid-text error, whatever its length. Length is counted after trimming, so "  abc
        // " counts as 3.
        String trimed = aText.trim();
        Context context = getContext();
        boolean isValid = getApp().getCharFilterPool().getFieldFilter().isAllowedSequence(trimed);
        int length = trimed.length();
        if (!isValid) {
            view.setError(context.getString(R.string.LUPA_GROUPA_INVALID_TEXT));
            return;
        }
        // An error is cleared only when one is currently set, so valid typing does not reset the
        // layout on every keystroke.
        if (length > TEXT_MAX_LENGTH) {
            view.setError(context.getString(R.string.LUPA_GROUPA_EDITOR_EXCEED_TEXT_MAX_LENGTH));
        } else if (view.getError() != null) {
            view.setError(null);
        }
    }

    /**
     * Shows the panel for editMode and tints the two tabs. TEXT shows the input and disables image
     * clicks, CROP does the reverse, and NONE hides both panels. The text tab is tinted as
     * forbidden whenever it is not selected and the caption fails isTextValid.
     */
    private void updateEditModeViews() {
        View view = getView();
        if (view != null) {
            TextInputLayout editText = view.findViewById(R.id.et_text);
            View cropContainer = view.findViewById(R.id.cv_crop);
            CropImageBaseView imageView = view.findViewById(R.id.nv_image);
            ImageView cropIcon = view.findViewById(R.id.iv_crop_tab);
            TextView cropText = view.findViewById(R.id.tv_crop_tab);
            ImageView textIcon = view.findViewById(R.id.iv_text_tab);
            TextView textText = view.findViewById(R.id.tv_text_tab);

            switch (editMode) {
                case TEXT:
                    editText.setVisibility(View.VISIBLE);
                    cropContainer.setVisibility(View.GONE);
                    imageView.setClickable(false);
                    applyTintColors(cropIcon, cropText, false, false);
                    applyTintColors(textIcon, textText, true, false);
                    break;
                case CROP:
                    editText.setVisibility(View.GONE);
                    cropContainer.setVisibility(View.VISIBLE);
                    imageView.setClickable(true);
                    applyTintColors(cropIcon, cropText, true, false);
                    applyTintColors(textIcon, textText, false, !isTextValid());
                    break;
                default:
                    editText.setVisibility(View.GONE);
                    cropContainer.setVisibility(View.GONE);
                    imageView.setClickable(false);
                    applyTintColors(cropIcon, cropText, false, false);
                    applyTintColors(textIcon, textText, false, !isTextValid());
                    break;
            }
        }
    }

    /**
     * Selected takes precedence over forbidden, which takes precedence over the plain unselected
     * colour; the colours are resolved from the context on each call.
     */
    public final void applyTintColors(ImageView aImageView, TextView aTextView, boolean aSelected, boolean aForbidden) {
        Context context = getContext();
        int colorNotSelected = ContextCompat.getColor(context, ColorIds.colorUnselected);
        int colorSelected = ContextCompat.getColor(context, ColorIds.colorSelected);
        int colorForbidden = ContextCompat.getColor(context, ColorIds.colorForbidden);
        int c = aSelected ? colorSelected : (aForbidden ? colorForbidden : colorNotSelected);
        aImageView.setColorFilter(c);
        aTextView.setTextColor(c);
    }

    /**
     * Clears the image view, then chains image download, album fetch, computation-thread
     * processing and main-thread application. It requires a live view, because it measures the
     * align view and clears it straight away.
     */
    public final void loadCurrentImage(String aImageName) {
        Loggy.debug(TAG, "setCurrentImage");

        View view = getView();
        AlignImageView imageView = view.findViewById(R.id.nv_image);
        // Empties the view so the previous bitmap and crop do not stay on screen while the new
        // image loads.
        imageView.setImageAndCropData(null, null, 0);

        // Holds the inputs and intermediate results of one load. Its final fields are captured on
        // the main thread at construction, including the view size used as the decode target.
        class ImageLoadState {
            final String imageName;
            final String albumToken;
            final String loadRequest;
            /**
             * Must be present in the arguments; resolveAlbumImage reads its fields, and a missing
             * one fails inside the map step, which routes to the error branch.
             */
            final DebugZoomArg debugZoomArg = (DebugZoomArg) getArguments().getSerializable(ARGS_DEBUG_ZOOM);
            final int minImageSize = getArguments().getInt(ARGS_MINIMUM_IMAGE_SIZE);
            final Size2 treeSize = getAlignViewSize();

            LoadedImage details;
            EventInfoResponse albumResponse;
            AlbumImage albumImage;
            BookZoomMath zoomMath;

            ImageLoadState(String imageName) {
                // Strips the last extension only when a dot appears after the first character:
                // "photo.v2.jpg" becomes "photo.v2", while ".hidden" and "photo" stay unchanged.
                if (imageName.indexOf(".") > 0) {
                    imageName = imageName.substring(0, imageName.lastIndexOf("."));
                }
                this.imageName = imageName;
                this.albumToken = getEventToken();
                this.loadRequest = getApp().getProtocol().getImageUrl(albumToken, imageName, null, LupaImageLoaderSize.MEDIUM);
            }

            /**
             * Fetches the album record limited to this one image id, with every boolean option
             * false.
             */
            Single<EventInfoResponse> requestAlbumImages() {
                ArrayList<String> name = new ArrayList<>();
                name.add(imageName);

                return getApp().getProtocol().fetchAlbum(albumToken, false, false, false, name, false, false);
            }

            Single<LoadedImage> loadDetails() {
                return getApp().getImageLoader().load(loadRequest);
            }


            /**
             * Finds the album entry whose id matches the stripped name. If none matches, it logs
             * the whole response and throws, which turns the Rx chain into an error. The zoom math
             * is built from the slot, the dpi values and the original pixel size.
             */
            void resolveAlbumImage(EventInfoResponse aAlbumResponse) throws Exception {
                albumResponse = aAlbumResponse;
                EventInfo eventInfo = albumResponse.getPayload();
                ArrayList<AlbumImage> albumImages = eventInfo.getImageArray();
                if (albumImages != null) {
                    for (AlbumImage current : albumImages) {
                        if (TextUtils.equals(imageName, current.getImageId())) {
                            albumImage = current;
                            break;
                        }
                    }
                }
                if (albumImage == null) {
                    Gson gson = new Gson();
                    Loggy.error(TAG, "setCurrentImage: no data for image [" + imageName + "]: " + gson.toJson(aAlbumResponse));
                    throw new Exception("No data for image [" + imageName + "]");
                }
                zoomMath = new BookZoomMath(
                        debugZoomArg.slotWidth, debugZoomArg.slotHeight, debugZoomArg.dpi, debugZoomArg.dpiMin,
                        albumImage.getImageOriginalWidth(), albumImage.getImageOriginalHeight());
            }

            /**
             * Scales the minimum original-pixel size down to the loaded image: for example a
             * minimum of 1000 with a loaded width of 800 and an original width of 4000 gives 200.
             * It is called only after resolveAlbumImage has set albumImage.
             */
            int computeSampleSize() {
                // minimum size scaled from the original image width to the loaded image width
                double sampleSize = (double) minImageSize * details.getSize().getWidth() / albumImage.getImageOriginalWidth();
                return (int) Math.round(sampleSize);
            }

            /**
             * Reads the fragment's cropData, which the map step has just set; nothing is logged
             * without both zoom math and crop data.
             */
            void logZoom() {
                if (zoomMath == null || cropData == null) {
                    return;
                }
                FlipImageCropPosition cropPosition = getCropPosition();
                double angle = cropData.getSkewAngle();
                ExifRotation orientation = new ExifRotation(cropData.getNormalizedRotation(), cropData.isFlipHorizontal(), cropData.isFlipVertical());
                Loggy.debug(TAG, "Zoom: " + zoomMath.describe(cropPosition.getWidth(), cropPosition.getHeight(), angle, orientation).toString().replace("\n", " "));
            }

        }

        ImageLoadState state = new ImageLoadState(aImageName);

        // The loader is hidden in both outcome branches, and onMenuItemEnabled keeps Save disabled
        // while it is visible.
        showLoader2();

        // The album request starts only after the image bytes have loaded, and details is stored
        // first so the map step can read it.
        loadDisposable = state.loadDetails()
                .flatMap(aLoadedImage -> {
                    state.details = aLoadedImage;
                    return state.requestAlbumImages();
                })
                .observeOn(Schedulers.computation())
                .map(aAlbumResponse -> {
                    state.resolveAlbumImage(aAlbumResponse);
                    zoomMath = state.zoomMath;

                    // process image data
                    // 1. render image on bitmap
                    Size2 size = state.details.getSize();
                    int imageWidth = size.getWidth();
                    int imageHeight = size.getHeight();
                    float imageScale = state.details.getRotation();
                    // Decodes using the loaded image's pixel size together with the measured align
                    // view size.
                    Bitmap backBitmap = ImageUtility.decodeBitmapOrThrow(state.details.getBytes(), imageWidth, imageHeight, state.treeSize.getWidth(), state.treeSize.getHeight());

                    // 2. apply crop data:
                    if (cropData == null) {
                        // setup from image info arguments:
                        Bundle arguments = getArguments();
                        // This is the first load, so the crop is built from the argument info,
                        // whose stored crop is a percentage of the image rotated and skewed by its
                        // saved orientation and angle.
                        FlipImageInfo imageData = (FlipImageInfo) arguments.getSerializable(ARGS_IMAGE_INFO);

                        FlipImageCropPosition cropPosition = imageData.getCropPosition();
                        float angle = imageData.getAlignment();
                        ExifRotation orientation = new ExifRotation(imageData.getOrientation());
                        PageItemSize sourceSize = PageTransforms.computeItemSize(angle, orientation, imageData.getOriginalWidth(), imageData.getOriginalHeight());

                        Size imageSize = sourceSize.toSize();
                        Rect cropRect = cropPosition.toPercentRect().toRect(sourceSize).toRect();
                        // The offset is from the image centre to the crop centre. For a 1000x800
                        // source with a crop centred at (600,300), dX is -100 and dY is 100;
                        // computeCropPosition subtracts this offset back out.
                        int dX = imageSize.getWidth() / 2 - cropRect.centerX();
                        int dY = imageSize.getHeight() / 2 - cropRect.centerY();

                        cropData = new CropImageData(size, imageScale, new Size2(cropRect.width(), cropRect.height()));
                        cropData.setId(aImageName);
                        // The total rotation combines the EXIF quarter turns with the free skew
                        // angle.
                        cropData.setRotation(orientation.getRotationDegrees() + angle);
                        cropData.setFacesDetected(true);
                        cropData.setFlipHorizontal(orientation.isMirrorHorizontal());
                        cropData.setFlipVertical(orientation.isMirrorVertical());
                        // The saved selection and offset are reused only when the argument's
                        // original size matches the downloaded size. Otherwise the crop is centred
                        // with the largest selection and a warning is logged.
                        if (imageData.getOriginalWidth() == imageWidth && imageData.getOriginalHeight() == imageHeight) {
                            cropData.setSelectedWidth(cropRect.width());
                            cropData.setDelta(new Point(dX, dY));
                        }
                        else {
                            Loggy.warn(TAG, "Incorrect size of image between tree and download:" +
                                    imageData.getOriginalWidth() + " != " + imageWidth + " / " + imageData.getOriginalHeight() + " != " + imageHeight);
                            cropData.setDelta(new Point());
                            cropData.setSelectedWidth(cropData.computeMaxSelectedWidth());
                        }
                    }
                    else if(!TextUtils.equals(cropData.getId(), aImageName)
                            || cropData.getOriginalWidth() != imageWidth || cropData.getOriginalHeight() != imageHeight) {
                        // cropData exists but belongs to a different image or size, such as after
                        // a pendingInfo swap. It is rebuilt with the same required size, centred,
                        // at maximum selection and with both flips cleared.
                        Size2 requiredSize = cropData.getRequiredSize();
                        cropData = new CropImageData(size, imageScale, requiredSize);
                        cropData.setId(aImageName);
                        cropData.setDelta(new Point());
                        cropData.setSelectedWidth(cropData.computeMaxSelectedWidth());
                        cropData.setFlipVertical(false);
                        cropData.setFlipHorizontal(false);
                    }

                    // compute guide colors from the image palette
                    try {
                        // The palette is generated from the decoded bitmap so the guide colours
                        // contrast with this particular photo.
                        Palette palette = new Palette.Builder(backBitmap).generate();

                        // Falls back from light vibrant to vibrant to dominant; swatchName is used
                        // only in the debug log.
                        String swatchName = "lv";
                        Palette.Swatch swatch = palette.getLightVibrantSwatch();
                        if (swatch == null) {
                            swatchName = "v";
                            swatch = palette.getVibrantSwatch();
                        }
                        if (swatch == null) {
                            swatchName = "d";
                            swatch = palette.getDominantSwatch();
                        }
                        if (swatch == null) {
                            guideColor = 0;
                            guideBackColor = 0;
                            Loggy.debug(TAG, "setCurrentImage: no better color was found");
                        }
                        else {
                            guideBackColor = swatch.getRgb();
                            guideColor = swatch.getBodyTextColor();
                            // In OFER_ALPHA mode the guide alpha is capped at 0.7, so an opaque
                            // colour ends up with an alpha of roughly 178 out of 255.
                            if (guideMode == CropImageGrid.BleedGuideMode.OFER_ALPHA && guideColor != 0) {
                                float alpha = Color.alpha(guideColor) / 255f;
                                if (alpha > 0.7f) {
                                    alpha = 0.70f;
                                    guideColor = Color.argb(Math.round(alpha * 255), Color.red(guideColor), Color.green(guideColor), Color.blue(guideColor));
                                }
                            }
                            Loggy.debug(TAG, "setCurrentImage: mode: " + guideMode +
                                    " sw: " + swatchName +
                                    " c: " + String.format(Locale.getDefault(), "#%08x", guideColor) +
                                    " c.org: " + String.format(Locale.getDefault(), "#%08x", swatch.getBodyTextColor()) +
                                    " c.back: " + String.format(Locale.getDefault(), "#%08x", guideBackColor)
                            );
                        }
                    }
                    catch (Throwable theException) {
                        // Any palette failure leaves both colours at 0 and does not fail the load.
                        guideColor = 0;
                        guideBackColor = 0;
                        Loggy.debugThrowable(TAG, "setCurrentImage: palette failed with exception", theException);
                    }

                    return backBitmap;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        aBitmap -> {
                            // On success the handle is cleared, zoom is logged, the bitmap is
                            // applied with the computed sample size, and the loader and menu are
                            // updated.
                            loadDisposable = null;
                            state.logZoom();
                            applyLoadedImage(aBitmap, state.computeSampleSize());
                            hideLoader2();
                            refreshOptionsMenu();
                        },
                        aThrowable -> {
                            // On failure the loader is hidden; the menu is refreshed for every
                            // error except a network error.
                            loadDisposable = null;
                            hideLoader2();
                            Loggy.errorThrowable(TAG, "error while loading image", aThrowable);
                            if (!(aThrowable instanceof ImageLoaderFactory.NetworkError)) {
                                refreshOptionsMenu();
                            }
                        }
                );
    }

    /**
     * Needs cropData, which the map step guarantees before this runs. It sets the layout ratio
     * from the required crop size, sets the ruler to the negated skew, and hands the bitmap, crop
     * and sample size to the view before retinting and recolouring the grid.
     */
    public final void applyLoadedImage(Bitmap aBitmap, int aSampleSize) {
        View view = getView();
        if (view != null) {
            Size2 requiredSize = cropData.getRequiredSize();
            double ratio = (double) requiredSize.getWidth() / requiredSize.getHeight();
            ((RatioRelativeLayout) view.findViewById(R.id.rl_image_ratio)).setAspectRatio(ratio, 0);
            float angle = cropData.getSkewAngle();
            ((RulerView) view.findViewById(R.id.view_angle)).setAlignAngle(angle != 0.0f ? -angle : 0.0f);
            ((AlignImageView) view.findViewById(R.id.nv_image)).setImageAndCropData(aBitmap, cropData, aSampleSize);
            updateCropButtons();
            CropImageGrid grid = view.findViewById(R.id.view_crop);
            grid.setGuideColors(guideColor, guideBackColor);
            grid.invalidate();
        }
    }

    /**
     * Uses the measured view size when layout has happened; otherwise it uses a square of the
     * screen's shorter side, so 1080x2340 gives 1080x1080.
     */
    private Size2 getAlignViewSize() {
        AlignImageView view = (AlignImageView) getView().findViewById(R.id.nv_image);
        if (view.getWidth() != 0) {
            return new Size2(view.getWidth(), view.getHeight());
        }
        else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int minSize = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
            return new Size2(minSize, minSize);
        }
    }

    @Override
    public void onMenuItemEnabled(MenuItem aItem) {
        // Save stays disabled while an image is loading or the caption fails isTextValid.
        if (isLoaderVisible() || !isTextValid()) {
            aItem.setEnabled(false);
        } else {
            aItem.setEnabled(true);
        }
    }

    /**
     * Ignores the tap when the caption is invalid. If neither the crop nor the text changed, or
     * nothing has loaded, the argument info is returned unchanged; otherwise a new FlipImageInfo
     * is built from cropData and the trimmed text.
     */
    @Override
    public void onNextClick() {
        if (!isTextValid()) {
            Loggy.debug(TAG, "onNextButtonClick: text is not valid");
            return;
        }
        FlipImageInfo info = (FlipImageInfo) getArguments().getSerializable(ARGS_IMAGE_INFO);

        // Stops any in-flight load before cropData is read, so a late map step cannot replace it.
        cancelLoading();

        // build image data:
        if (cropData != null) {
            boolean updateData = (hasCropChanged() || hasTextChanged());
            if (updateData) {
                FlipImageCropPosition cropPosition = computeCropPosition(true);
                Loggy.debug(TAG, "onNextButtonClick:|\n" +
                        " - new crop: " + cropPosition + "\n" +
                        " - old crop: " + info.getCropPosition());

                int rotationDegrees = cropData.getNormalizedRotation();
                float skewAngle = cropData.getSkewAngle();
                // Quarter-turn rotation and both flips are folded into one EXIF orientation for
                // the saved info.
                ExifRotation orientation = new ExifRotation(rotationDegrees, cropData.isFlipHorizontal(), cropData.isFlipVertical());
                ExifOrientation exif = orientation.toExifOrientation();

                // The region-of-interest list is cloned, which copies the list but not its
                // elements, and the original size is taken from cropData, meaning the downloaded
                // image size.
                info = new FlipImageInfo(
                        info.getId(),
                        imageText.trim(),
                        imageSource,
                        imageUniqueId,
                        cropPosition,
                        exif,
                        skewAngle,
                        (info.getRoi() != null ? (ArrayList) info.getRoi().clone() : null),
                        cropData.getOriginalWidth(),
                        cropData.getOriginalHeight()
                );
            }
        }

        // return:
        getScreenManager().returnImageEditResult(this, info, false);
    }

    /**
     * Compares the trimmed caption with the original, treating a null original as empty; a null
     * original against "  " therefore counts as unchanged.
     */
    public final boolean hasTextChanged() {
        Bundle bundle = getArguments();
        FlipImageInfo imageInfo = (FlipImageInfo) bundle.getSerializable(ARGS_IMAGE_INFO);
        String orgText = imageInfo.getText();
        orgText = orgText == null ? "" : orgText;
        return !imageText.trim().equals(orgText);
    }

    /**
     * Reports a change when the source, the crop rectangle, the skew or the EXIF orientation
     * differ from the arguments. Without cropData, the skew and orientation fall back to the
     * argument values and the crop test is skipped, so only a changed source counts.
     */
    public final boolean hasCropChanged() {
        Bundle bundle = getArguments();
        FlipImageInfo imageInfo = (FlipImageInfo) bundle.getSerializable(ARGS_IMAGE_INFO);

        String orgImageSource = imageInfo.getSource();
        ExifOrientation orgExif = imageInfo.getOrientation();
        float orgSkewAngle = imageInfo.getAlignment();
        FlipImageCropPosition cropPosition = imageInfo.getCropPosition();

        FlipImageCropPosition currentPosition = getCropPosition();
        float currentSkewAngle = imageInfo.getAlignment();
        ExifOrientation currentExif = imageInfo.getOrientation();
        if (cropData != null) {
            int roundRotate = cropData.getNormalizedRotation();
            float angle = cropData.getSkewAngle();
            ExifRotation orientation = new ExifRotation(roundRotate, cropData.isFlipHorizontal(), cropData.isFlipVertical());
            currentSkewAngle = angle;
            currentExif = orientation.toExifOrientation();
        }

        // The skew angles are compared exactly as floats, while the crop uses isSimilarTo.
        boolean changed = (!orgImageSource.equals(imageSource) || (currentPosition != null && !cropPosition.isSimilarTo(currentPosition))
                || currentSkewAngle != orgSkewAngle || currentExif != orgExif);

        return changed;
    }

    public final FlipImageCropPosition getCropPosition() {
        return computeCropPosition(false);
    }

    /**
     * Turns cropData into fractions of the logical image size, which is the original size plus the
     * skew offsets with width and height swapped when the rotation is not aligned. For example,
     * w=1000, h=800, a 200x100 selection and delta (-100,100) give x=400, y=350, and a result of
     * (0.5, 0.3125, 0.2, 0.125). It returns null before any load.
     */
    public final FlipImageCropPosition computeCropPosition(boolean aVerbal) {
        if (cropData != null) {
            // logical size is vertical or horizontal size of image
            // corrected size is skew corrected image size
            int w, h;
            if (cropData.isRotationAligned()) {
                w = cropData.getOriginalWidth() + cropData.getSkewHeightOffset();
                h = cropData.getOriginalHeight() + cropData.getSkewWidthOffset();
            } else {
                h = cropData.getSkewHeightOffset() + cropData.getOriginalWidth();
                w = cropData.getOriginalHeight() + cropData.getSkewWidthOffset();
            }


            int selW = cropData.getSelectedWidth();
            int selH = cropData.getSelectedHeight();
            // Integer division centres the selection, truncating odd remainders, before the delta
            // shifts it.
            int x = (w - selW) / 2;
            int y = (h - selH) / 2;
            Point delta = cropData.getDelta();
            double cropX = x - delta.x;
            double cropY = y - delta.y;
            double cropW = selW;
            double cropH = selH;
            FlipImageCropPosition position = new FlipImageCropPosition(cropX / w, cropY / h, cropW / w, cropH / h);

            if (aVerbal) {
                Loggy.debug(TAG, "getCropPosition: |\n" +
                        " org.sz: [ " + cropData.getOriginalWidth() + " ; " + cropData.getOriginalHeight() + " ]\n" +
                        " corr.sz: [ " + cropData.getSkewHeightOffset() + " ; " + cropData.getSkewWidthOffset() + " ]\n" +
                        " img.sz: [ " + w + " ; " + h + " ]\n" +
                        " sel.sz: [ " + selW + " ; " + selH + " ]\n" +
                        " center: [ " + x + " ; " + y + " ], delta: " + delta + "\n" +
                        " crop.ofs: [ " + cropX + " ; " + cropY + " ]\n" +
                        " crop.sz: [ " + cropW + " ; " + cropH + " ]\n" +
                        " out: " + position
                );
            }
            return position;
        } else {
            return null;
        }
    }

    @Override
    public boolean onBackPressed2() {
        // With unsaved crop or text changes, asks for confirmation and returns true so the press
        // is consumed; the Yes choice goes back without saving.
        if (hasCropChanged() || hasTextChanged()) {
            String title = getString(R.string.LUPA_GROUPA_IMAGE_EDITOR_DISCARD_CHANGES);
            showDialogWithTwoButtons(title, getString(R.string.LUPA_GROUPA_IMAGE_EDITOR_DISCARD_NO), getString(R.string.LUPA_GROUPA_IMAGE_EDITOR_DISCARD_YES),
                    () -> getScreenManager().goBack(), null);
            return true;
        }
        else {
            return super.onBackPressed2();
        }
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(R.string.LUPA_GROUPA_IMAGE_EDITOR_TITLE));
    }

    /**
     * Must run before the fragment is created, because onCreate and onViewCreated read these
     * values. The token is stored under a literal key rather than one of this class's constants,
     * and the guides are wrapped so that a null list becomes empty.
     */
    public void populateArguments(
            String albumToken, FlipImageInfo aImageInfo, int minimumImageSize, boolean canDelete, boolean isCover,
            List<PageItemPercentRect> aGuidedLines, ArrayList<String> aLockedImages,
            DebugZoomArg aDebugZoomArg) {
        Bundle bundle = new Bundle();
        bundle.putString("EVENT_TOKEN", albumToken);
        bundle.putSerializable(ARGS_IMAGE_INFO, aImageInfo);
        bundle.putInt(ARGS_MINIMUM_IMAGE_SIZE, minimumImageSize);
        bundle.putBoolean(ARGS_CAN_DELETE, canDelete);
        bundle.putBoolean(ARGS_IS_COVER, isCover);
        bundle.putStringArrayList(ARGS_LOCKED_IMAGES, aLockedImages);
        bundle.putSerializable(ARGS_GUIDES, new GuidesListV(aGuidedLines));
        bundle.putSerializable(ARGS_DEBUG_ZOOM, aDebugZoomArg);
        setArguments(bundle);
    }

    /**
     * Only held in the field and not written to the saved state; it takes effect in the next
     * onViewCreated.
     */
    public void setPendingInfo(FlipImageInfo pendingInfo) {
        this.pendingInfo = pendingInfo;
    }

    /** Slot size and dpi values used to compute the zoom of the selected crop */
    public static class DebugZoomArg implements Serializable {
        private static final long serialVersionUID = 5L;

        /**
         * Gson reads and writes these fields under the names given in the annotations, not under
         * the Java field names.
         */
        @SerializedName("slowWidth")
        public final double slotWidth;
        @SerializedName("slowHeight")
        public final double slotHeight;
        @SerializedName("dpi")
        public final double dpi;
        @SerializedName("dpiMin")
        public final double dpiMin;

        public DebugZoomArg(FlipBookTree tree, FlipPageItem item, FlipPageItemImage image) {
            this(tree.getDPI(), tree.getMinDPI(), item, image);
        }

        public DebugZoomArg(int dpi, int minDPI, FlipPageItem item, FlipPageItemImage image) {
            // The slot size is the image's percent rect scaled by the item size, so 0.5 of a
            // 2000-unit item gives 1000.
            slotWidth = image.getPercentRect().getWidth() * item.getWidth();
            slotHeight = image.getPercentRect().getHeight() * item.getHeight();
            this.dpi = dpi;
            this.dpiMin = minDPI;
        }
    }

    /**
     * The grid view is kept visible in every case; the flag only turns its lines on or off.
     */
    public final void setGridVisible(boolean aVisible) {
        View view = getView();
        if (view != null) {
            CropImageGrid grid = view.findViewById(R.id.view_crop);
            grid.setGrid(aVisible);
            grid.setVisibility(View.VISIBLE);
            grid.invalidate();
        }
    }

    /**
     * Applies the same trimmed character and length rules as validateAndShowError, without
     * touching the UI.
     */
    public final boolean isTextValid() {
        String currentText = imageText.trim();
        boolean isValid = getApp().getCharFilterPool().getFieldFilter().isAllowedSequence(currentText);
        int length = currentText.length();
        return isValid && length <= TEXT_MAX_LENGTH;
    }

    /**
     * Needs cropData. When the rotation is not aligned, the horizontal and vertical flip flags are
     * swapped so each tint matches the on-screen axis of its button.
     */
    public final void updateCropButtons() {
        View view = getView();
        if (view != null) {
            ImageView horizontalFlipIcon = view.findViewById(R.id.iv_flip_horizontal);
            TextView horizontalFlipText = view.findViewById(R.id.tv_flip_horizontal);
            ImageView verticalFlipIcon = view.findViewById(R.id.iv_flip_vertical);
            TextView verticalFlipText = view.findViewById(R.id.tv_flip_vertical);

            boolean isAligned = cropData.isRotationAligned();
            boolean isFlipH = cropData.isFlipHorizontal();
            boolean isFlipV = cropData.isFlipVertical();

            boolean enableHFlip = isAligned ? isFlipH : isFlipV;
            boolean enableVFlip = isAligned ? isFlipV : isFlipH;

            applyTintColors(horizontalFlipIcon, horizontalFlipText, enableHFlip, false);
            applyTintColors(verticalFlipIcon, verticalFlipText, enableVFlip, false);
        }
    }

    /**
     * Clears the field before disposing, so a second call does nothing.
     */
    public final void cancelLoading() {
        if (loadDisposable != null) {
            Disposable handle = loadDisposable;
            loadDisposable = null;
            handle.dispose();
        }
    }
}
