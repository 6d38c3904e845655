/*
 * Loads one image, lets the user crop, rotate and flip it, and in calendar and album modes edit a
 * caption. It then either queues an upload or hands the edited CropFileInfo back to the screen
 * manager. prepareArguments must run before the fragment is shown, because every lifecycle method
 * reads the gallery parameters and the crop mode from the arguments bundle. onCreate copies the
 * incoming CropFileInfo into fileInfo or restores it from saved state. onViewCreated wires the
 * controls and starts loadCurrentImage, whose background decode ends in setupCropView. saveCrop,
 * reached from the next button, validates the caption and then branches on CropMode.
 */
package il.co.eltevik.lupagroupa;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

import imaging.DecodeData;
import app.image.ImageUtility;
import app.image.LoadedImage;
import app.image.Size2;

import app.settings.AppSettings;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.gallery.GalleryMode;
import il.co.eltevik.lupagroupa.gallery.GalleryParameters;
import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.view.CropImageGrid;
import il.co.eltevik.view.CropImageView;
import il.co.eltevik.view.RatioRelativeLayout;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import textfilter.CodePointFilter;
import textfilter.MaxLengthFilter;
import textfilter.NewlineStripFilter;

public class CropActivity extends BaseFragment {

    private static final String TAG = "CropActivity";
    /**
     * Bundle key under which onSaveInstanceState stores the working fileInfo, so onCreate can
     * restore it after the fragment is recreated.
     */
    private static final String SAVE_FILE_INFO = "SAVE_FILE_INFO";
    private static final String ARG_GALLERY_PARAMETERS = "ARG_GALLERY_PARAMETERS";
    /**
     * Argument key for the caller's CropFileInfo, which stays untouched in the arguments; saveCrop
     * compares against it to detect rotation, flip and text changes.
     */
    private static final String FILE_INFO = "FILE_INFO";
    private static final String INTENT_SOURCE_TYPE = "sourceType";
    private static final String EVENT_TOKEN = "EVENT_TOKEN";
    /**
     * Holds the CropMode ordinal, so reordering the enum constants would change the meaning of
     * bundles that were already built.
     */
    private static final String CROP_ACTIVITY_MODE = "crop_activity_mode";
    /**
     * Caption limit, used by both the live check in the calendar field's watcher and the check in
     * saveCrop.
     */
    private static final int MAX_TEXT_LENGTH_ALBUM = 18;

    /**
     * Working copy of the image being edited; changes here leave the CropFileInfo in the arguments
     * unchanged, which saveCrop relies on as its baseline.
     */
    public CropFileInfo fileInfo;
    /**
     * Set in onViewCreated from the app's character filter pool, before the watcher or saveCrop
     * can use it.
     */
    public CodePointFilter textValidator;
    /**
     * Non-null only while an image load is in flight; both subscriber callbacks clear it and
     * onDestroyView disposes it.
     */
    public Disposable loadDisposable;

    /**
     * CROP_AND_UPLOAD queues an upload and pops the screen; CROP_ONE_AND_RETURN writes the edits
     * into fileInfo and returns it through finishCrop.
     */
    public enum CropMode {
        CROP_AND_UPLOAD,
        CROP_ONE_AND_RETURN;
    }

    @Override
    public void onNextClick() {
        // The next button always saves; its label depends on the mode, see getNextButtonText.
        saveCrop();
    }

    /**
     * Runs on the main thread once the bitmap is decoded. It picks the crop output size and the
     * minimum dimension by gallery mode, then seeds the crop view. A crop already stored in
     * fileInfo wins over a fresh default built from the image size, rotation and cropSize.
     */
    public final void setupCropView(@NonNull Bitmap bitmap, LoadedImage info) {
        Size2 cropSize = null;
        int minDim = 0;
        GalleryParameters args = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        switch (args.getGalleryMode()) {
            case SINGLE_MONTH:
            case MULTI_MONTHS:
                // Calendar modes take the upload queue's minimum image size and use its width as
                // the minimum dimension.
                cropSize = getMainActivity().getUploadQueue().getMinImageSize();
                minDim = cropSize.getWidth();
                break;
            case ALBUM_IMAGES:
                AlbumParameters params = args.getAlbumParameters();
                int imageSize = params.getMaxImageSize();
                // Album crops are square at the album's maximum size, while the minimum comes
                // separately. For example, max 2000 and min 800 give cropSize 2000x2000 and minDim
                // 800.
                cropSize = new Size2(imageSize, imageSize);
                minDim = params.getMinImageSize();
                break;
            case SINGLE_DAY:
                // Single day uses a fixed 311 by 215 crop, matching the 311:215 frame set in
                // onViewCreated.
                minDim = 311;
                cropSize = new Size2(311, 215);
                break;
        }

        CropImageData initialCrop = fileInfo.getCropImageData();
        if (initialCrop == null)
            initialCrop = new CropImageData(info.getSize(), info.getRotation(), cropSize);

        View v = getView();
        ((CropImageView)v.findViewById(R.id.cropView)).setImageWithBytes(bitmap,
                new CropImageData(initialCrop), minDim, info.getBytes());
        // Hides the spinner that loadCurrentImage made visible.
        v.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
    }

    /**
     * Returns the trimmed caption from the field this mode uses: the album text view or the
     * calendar edit field. Other modes return null, which saveCrop treats as no text, so
     * fileInfo's text is left as is and no text change is counted.
     */
    public final String getEnteredText() {
        View v = getView();
        GalleryParameters args = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        String text = null;
        if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            TextView tv = (TextView) v.findViewById(R.id.textField);
            text = tv.getText().toString().trim();
        } else if ((args.getGalleryMode() == GalleryMode.SINGLE_MONTH) || (args.getGalleryMode() == GalleryMode.MULTI_MONTHS)) {
            EditText et = (EditText) v.findViewById(R.id.textCal);
            text = et.getText().toString().trim();
        }
        return text;
    }

    public final Size2 getCropViewSize() {
        CropImageView cropView = (CropImageView)getView().findViewById(R.id.cropView);
        if (cropView.getWidth() != 0) {
            return new Size2(cropView.getWidth(), cropView.getHeight());
        } else {
            // the view hasn't been laid out yet, fall back to the display size
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Uses a square of the display's shorter side; for example, a 1080x2340 display gives
            // 1080x1080.
            int displayDim = Math.min(metrics.heightPixels, metrics.widthPixels);
            return new Size2(displayDim, displayDim);
        }
    }

    /**
     * Shows the view only when its trimmed text is non-empty, so a caption of spaces alone is
     * hidden.
     */
    public final void hideIfEmpty(TextView textView) {
        View v = getView();
        String text = textView.getText().toString().trim();
        if (TextUtils.isEmpty(text))
            textView.setVisibility(View.GONE);
        else
            textView.setVisibility(View.VISIBLE);
    }

    /**
     * Validates and commits the current edit, returning at once if the view is gone. A calendar
     * caption must pass textValidator and then fit the length limit; on failure the field gets
     * focus and an error, and nothing is saved. After that the CropMode chooses between queueing
     * an upload and returning the edit.
     */
    public final void saveCrop() {
        View v = getView();
        if (v == null)
            return;
        int whichMode = getArguments().getInt(CROP_ACTIVITY_MODE);
        // Decodes the ordinal written by prepareArguments.
        CropMode mode = CropMode.values()[whichMode];

        CropImageData cropData = ((CropImageView)v.findViewById(R.id.cropView)).getCropImageData();
        String text = getEnteredText();

        GalleryParameters args = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);

        if ((args.getGalleryMode() == GalleryMode.SINGLE_MONTH) || (args.getGalleryMode() == GalleryMode.MULTI_MONTHS)) {
            if (!textValidator.isAllowedSequence(text)) {
                v.findViewById(R.id.textCal).requestFocus();
                ((TextInputLayout)v.findViewById(R.id.textCalLayout)).setError(getString(R.string.text_not_valid));
                return;
            }
            // The same limit, MAX_TEXT_LENGTH_ALBUM, that the live check in
            // onViewCreated uses.
            if (text.length() > MAX_TEXT_LENGTH_ALBUM) {
                v.findViewById(R.id.textCal).requestFocus();
                ((TextInputLayout)v.findViewById(R.id.textCalLayout)).setError(getString(R.string.err_text_to_long));
                return;
            }
        }

        if (mode == CropMode.CROP_AND_UPLOAD) {
            // With no crop data nothing is queued, but the screen is still popped below.
            if (cropData != null) {
                long createTime = fileInfo.getCreateDateTime();
                Album album = args.getAlbumParameters().getAlbum();
                // Upload size and quality values are looked up per album and passed into the
                // upload record unchanged.
                int redRatio = getApp().getUploadMaxSize(album);
                int greenRatio = getApp().getUploadScaleSize(album);
                int blueRatio = getApp().getUploadQuality(album);
                boolean needFaces =	getApp().getSettings().needFaces.getValue();
                String sourceName = getArguments().getString(INTENT_SOURCE_TYPE);
                // Queues one UploadImageData in a mutable list. It combines the album's event
                // token, the source type from the arguments, the caption, the crop and the file's
                // identity and time fields.
                getApp().getProtocol().addUploads(new ArrayList<>(Collections.singletonList(new UploadImageData(album.getEventToken(), sourceName, text,
                        cropData, fileInfo.getSourceName(), fileInfo.getUrl(), createTime, fileInfo.getMediaId(), redRatio, greenRatio, blueRatio, needFaces, false))));
            }

            getScreenManager().popScreen();
        } else {
            // The working copy takes the view's crop, and takes the caption only when this mode
            // has a caption field.
            fileInfo.setCropImageData(cropData);
            if (text != null)
                fileInfo.setImageText(text);

            // The unchanged argument copy is the baseline for the analytics flags below. Missing
            // text counts as empty text, and missing crop data counts as zero rotation and no
            // flips.
            CropFileInfo oldFileInfo = (CropFileInfo) getArguments().getSerializable(FILE_INFO);
            String oldText = oldFileInfo.getImageText();
            if (oldText == null)
                oldText = "";
            float oldRotation = 0;
            boolean oldFlipX = false;
            boolean oldFlipY = false;
            CropImageData oldCropData = oldFileInfo.getCropImageData();
            if (oldCropData != null) {
                oldRotation = oldCropData.getTotalRotation();
                oldFlipX = oldCropData.isFlipVertical();
                oldFlipY = oldCropData.isFlipHorizontal();
            }
            float newRotation = 0;
            boolean newFlipX = false;
            boolean newFlipY = false;
            CropImageData newCropData = fileInfo.getCropImageData();
            if (newCropData != null) {
                newRotation = newCropData.getTotalRotation();
                newFlipX = newCropData.isFlipVertical();
                newFlipY = newCropData.isFlipHorizontal();
            }
            // Each flag compares baseline to new values; for example, rotation 0 before and 90
            // after gives rotated true. A null text never counts as changed.
            boolean rotated = (oldRotation != newRotation);
            boolean flipped = ((oldFlipX != newFlipX) || (oldFlipY != newFlipY));
            boolean changedText = (text != null) && !oldText.equals(text);
            // Album saves report with the album's event token, TILES is only logged, and every
            // other mode goes to the calendar event.
            if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
                String eventToken = args.getAlbumParameters().getEventToken();
                getApp().getAnalytics().trackAlbumCropSaved(eventToken, rotated, flipped, changedText);
            }
            else if (args.getGalleryMode() == GalleryMode.TILES) {
                Loggy.warn(TAG, "Not supported gallery mode tiles for crop save event");
            }
            else
                getApp().getAnalytics().trackCalendarCropSaved(rotated, flipped, changedText);

            // Hands the edited fileInfo back; the delete button makes the same call with true.
            getScreenManager().finishCrop(this, fileInfo, false);
        }
    }

    /**
     * Must be called before the fragment is shown, since onCreate and every mode check read these
     * keys. The mode is stored by ordinal, and the event token is stored only when album
     * parameters exist.
     */
    public void prepareArguments(GalleryParameters args, CropFileInfo fileInfo, String stringSurce, CropMode mode) {
        Bundle arguments = new Bundle();

        arguments.putSerializable(ARG_GALLERY_PARAMETERS, args);
        arguments.putSerializable(FILE_INFO, fileInfo);
        arguments.putString(INTENT_SOURCE_TYPE, stringSurce);
        arguments.putInt(CROP_ACTIVITY_MODE, mode.ordinal());

        AlbumParameters params = args.getAlbumParameters();
        if (params != null) {
            arguments.putString(EVENT_TOKEN, params.getEventToken());
        }

        setArguments(arguments);
    }

    /**
     * Shows the stored caption, clears the crop view and starts the load through the app's image
     * loader. The bytes are decoded on the computation scheduler against the size from
     * getCropViewSize. The result reaches setupCropView on the main thread.
     */
    public final void loadCurrentImage() {
        Loggy.debug(TAG, "setCurrentImage");
        View v = getView();

        showText(fileInfo.getImageText());

        // Start loading new image.
        v.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        // clear old image
        ((CropImageView)v.findViewById(R.id.cropView)).setImageWithBytes(null, null, 0, null);

        // Measured here on the main thread and captured as final, so the background decode does
        // not touch the view.
        final Size2 viewSize = getCropViewSize();

        showLoader2();
        loadDisposable = getApp().getImageLoaderFactory().loadImage(fileInfo.getUrl(), fileInfo.getImageSource())
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation())
                .map(new io.reactivex.rxjava3.functions.Function<LoadedImage, DecodeData>() {
                    @Override
                    public DecodeData apply(LoadedImage loadedImgInfo) throws Exception {
                        Size2 imageSize = loadedImgInfo.getSize();
                        // Given both the source size and the target view size; any exception it
                        // throws goes to the error consumer below.
                        Bitmap bitmap = ImageUtility.decodeBitmapOrThrow(loadedImgInfo.getBytes(), imageSize.getWidth(), imageSize.getHeight(),
                                viewSize.getWidth(), viewSize.getHeight());
                        return new DecodeData(bitmap, loadedImgInfo);
                    }
                })
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.rxjava3.functions.Consumer<DecodeData>() {
                    @Override
                    public void accept(DecodeData decodeData) throws Exception {
                        // Cleared first so onDestroyView does not dispose a load that has already
                        // finished.
                        loadDisposable = null;
                        hideLoader2();
                        setupCropView(decodeData.getBitmap(), decodeData.getInfo());
                    }
                }, new io.reactivex.rxjava3.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loadDisposable = null;
                        hideLoader2();
                        Loggy.errorThrowable(TAG, "error while loading image", throwable);
                        // A network error only logs and hides the loader. Any other failure marks
                        // fileInfo broken, shows the error layout and refreshes the menu, so
                        // onMenuItemEnabled disables its items.
                        if (!(throwable instanceof ImageLoaderFactory.NetworkError)) {
                            fileInfo.setBroken(true);
                            showErrorState();
                            refreshOptionsMenu();
                        }
                    }
                });
    }

    /**
     * Puts the caption into this mode's field and hides the album text view when it is empty;
     * other modes show no caption.
     */
    public final void showText(String text) {
        View v = getView();
        GalleryParameters args = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);

        if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            TextView textView = (TextView) v.findViewById(R.id.textField);
            textView.setText(text);
            hideIfEmpty(textView);
        } else if ((args.getGalleryMode() == GalleryMode.SINGLE_MONTH) || (args.getGalleryMode() == GalleryMode.MULTI_MONTHS)) {
            EditText editText = (EditText) v.findViewById(R.id.textCal);
            editText.setText(text);
        }
    }

    /**
     * Replaces the editing controls with the error text. The null check matters because this runs
     * from the asynchronous error path.
     */
    public final void showErrorState() {
        View v = getView();
        if (v != null) {
            v.findViewById(R.id.txError).setVisibility(View.VISIBLE);
            v.findViewById(R.id.textCalLayout).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.crop_rotate).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.crop_flip).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.edit_text).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    /**
     * When the view's crop differs from the one in fileInfo, asks for confirmation and consumes
     * the back press; confirming pops the screen without saving. Two null crops count as equal.
     * Otherwise the base class handles the press.
     */
    @Override
    public boolean onBackPressed2() {
        Loggy.debug(TAG, "onBackPressed");

        if (getView() != null) {
            CropImageView cropView = (CropImageView) getView().findViewById(R.id.cropView);
            CropImageData clip = cropView.getCropImageData();
            if (!Objects.equals(clip, fileInfo.getCropImageData())) {
                this.showDialogWithSubtitle(getString(R.string.dlg_crop_unchanged_title), null,
                        getString(R.string.dlg_crop_unchanged_message),
                        getString(R.string.dlg_crop_unchanged_button), new ActionCallback() {
                            @Override
                            public void onConfirm() {
                                getScreenManager().popScreen();
                            }
                        }, null);
                return true;
            }
        }
        return super.onBackPressed2();
    }

    /**
     * Sets the toolbar title by mode; any mode not listed, such as TILES, logs an error and gets
     * an empty title.
     */
    @Override
    public void onViewReady() {
        GalleryParameters args = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            AlbumParameters album = args.getAlbumParameters();
            setToolbarTitle(album.getAlbumName());
        }
        else if ((args.getGalleryMode() == GalleryMode.MULTI_MONTHS) || (args.getGalleryMode() == GalleryMode.SINGLE_MONTH)) {
            setToolbarTitle(getMainActivity().getUploadQueue().getCalendarName());
        }
        else if (args.getGalleryMode() == GalleryMode.SINGLE_DAY) {
            setToolbarTitle("");
        } else {
            Loggy.error(TAG, "unknown mode");
            setToolbarTitle("");
        }
    }

    /**
     * Only the upload mode relabels the next button; the return mode keeps the base label.
     */
    @Override
    public String getNextButtonText() {
        int whichMode = getArguments().getInt(CROP_ACTIVITY_MODE);
        CropMode mode = CropMode.values()[whichMode];
        if (mode == CropMode.CROP_AND_UPLOAD) {
            return getString(R.string.upload);
        } else {
            return super.getNextButtonText();
        }
    }

    /**
     * After recreation, fileInfo comes from saved state so edits survive. On a fresh start it is a
     * copy of the argument, which leaves the argument as the baseline saveCrop compares against.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.fileInfo = (CropFileInfo)savedInstanceState.getSerializable(SAVE_FILE_INFO);
        }
        else {
            // get a copy
            Bundle arguments = getArguments();
            CropFileInfo cropFileInfo = (CropFileInfo) arguments.getSerializable(FILE_INFO);
            fileInfo = new CropFileInfo(cropFileInfo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                        Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.crop_layout, container, savedInstanceState);
    }

    /**
     * Disposing here stops a pending load from reaching setupCropView or showErrorState after the
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        super.onDestroyView();
    }

    /**
     * Every menu item passed here is disabled once the image has failed to load.
     */
    @Override
    public void onMenuItemEnabled(MenuItem menuItem) {
        if (fileInfo.isBroken()) {
            menuItem.setEnabled(false);
        } else {
            menuItem.setEnabled(true);
        }
    }

    /**
     * Reports a screen name by mode; modes not listed report an empty name.
     */
    @Override
    public void onResume() {
        super.onResume();
        GalleryParameters args = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
        String mode = "";
        switch (args.getGalleryMode()) {
            case ALBUM_IMAGES:
                mode = "Crop";
                break;
            case MULTI_MONTHS:
            case SINGLE_MONTH:
                mode = "Calendar Month Crop";
                break;
            case SINGLE_DAY:
                mode = "Calendar Personal Date Crop";
                break;
        }
        getApp().getAnalytics().trackScreen(mode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the working copy for onCreate to restore.
        outState.putSerializable(SAVE_FILE_INFO, fileInfo);
    }

    /**
     * Sets up the layout for the mode: the crop frame's aspect ratio, which caption control shows,
     * live checks on the calendar caption, and the rotate, flip, delete and edit-text buttons. It
     * then starts the image load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textValidator = getApp().getCharFilterPool().getFieldFilter();

        GalleryParameters args = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);

        RatioRelativeLayout ratioLayout = (RatioRelativeLayout)view.findViewById(R.id.ratio_layout);
        // Album frames are square; calendar frames follow the upload queue's minimum size, so
        // 1200x900 gives a ratio of about 1.33.
        if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            ratioLayout.setAspectRatio(1.0, 0);
        } else if ((args.getGalleryMode() == GalleryMode.MULTI_MONTHS) || (args.getGalleryMode() == GalleryMode.SINGLE_MONTH)) {
            Size2 cropSize = getMainActivity().getUploadQueue().getMinImageSize();
            ratioLayout.setAspectRatio((double) cropSize.getWidth() / cropSize.getHeight(), 0);
        } else {
            // 311:215, the single day image proportions
            ratioLayout.setAspectRatio(1.4465116279069767, 0);
        }

        CropImageView cropView = (CropImageView)view.findViewById(R.id.cropView);
        cropView.setBorderSize(0);
        cropView.setClickable(true);

        EditText editCal = (EditText)view.findViewById(R.id.textCal);
        View calLayout = view.findViewById(R.id.textCalLayout);
        TextView editTextView = (TextView)view.findViewById(R.id.textField);
        // editCal is set to null in other modes, so the filters and watcher below are attached
        // only to a visible calendar field.
        if ((args.getGalleryMode() == GalleryMode.SINGLE_MONTH) || (args.getGalleryMode() == GalleryMode.MULTI_MONTHS)) {
            calLayout.setVisibility(View.VISIBLE);
            editTextView .setVisibility(View.GONE);
        } else if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            calLayout.setVisibility(View.GONE);
            hideIfEmpty(editTextView);
            editCal = null;
        } else {
            calLayout.setVisibility(View.GONE);
            editTextView .setVisibility(View.GONE);
            editCal = null;
        }
        if (editCal != null) {
            // Built with one more than the limit, which leaves room for the watcher below to
            // report the too-long error.
            final MaxLengthFilter maxFilter = new MaxLengthFilter(MAX_TEXT_LENGTH_ALBUM + 1, null, null);
            editCal.setFilters(new InputFilter[] { new NewlineStripFilter(), maxFilter } );
            editCal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    View v = getView();
                    if (v != null) {
                        TextInputLayout layout = (TextInputLayout) v.findViewById(R.id.textCalLayout);
                        String text = s.toString().trim();
                        if (!textValidator.isAllowedSequence(text))
                            layout.setError(getString(R.string.text_not_valid));
                        else if (text.length() > MAX_TEXT_LENGTH_ALBUM) {
                            layout.setError(getString(R.string.err_text_to_long));
                        } else if (layout.getError() != null) {
                            layout.setError(null);
                        }
                    }
                }
            });
        }

        CropImageGrid gridView = (CropImageGrid)view.findViewById(R.id.cropGrid);
        gridView.setGrid(true);

        View editTextButton = view.findViewById(R.id.edit_text);
        if (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES) {
            // Only album mode edits the caption, through the dialog that EditTextClickListener
            // opens; other modes hide the button.
            editTextButton.setOnClickListener(new EditTextClickListener(this));
        }
        else
            editTextButton.setVisibility(View.GONE);

        // Rotate and flip both re-run the view's detection; album mode also sends an analytics
        // event with the event token.
        view.findViewById(R.id.crop_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropImageView cropView = (CropImageView)getView().findViewById(R.id.cropView);
                cropView.rotateAndRedetect();
                GalleryParameters a = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
                if (a.getGalleryMode() == GalleryMode.ALBUM_IMAGES){
                    String eventToken = a.getAlbumParameters().getEventToken();
                    getApp().getAnalytics().trackPhotoRemoved(eventToken);
                }
            }
        });

        view.findViewById(R.id.crop_flip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CropImageView cropView = (CropImageView)getView().findViewById(R.id.cropView);
                cropView.flipAndRedetect();
                GalleryParameters a = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
                if (a.getGalleryMode() == GalleryMode.ALBUM_IMAGES){
                    String eventToken = a.getAlbumParameters().getEventToken();
                    getApp().getAnalytics().trackBookCropFlipped(eventToken);
                }
            }
        });

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once, so a second tap cannot fire the removal again while the screen
                // closes.
                view.setEnabled(false);
                GalleryParameters a = (GalleryParameters) getArguments().getSerializable(ARG_GALLERY_PARAMETERS);
                if (a.getGalleryMode() == GalleryMode.ALBUM_IMAGES){
                    String eventToken = a.getAlbumParameters().getEventToken();
                    getApp().getAnalytics().trackBookCropDeleted(eventToken);
                }
                else if (a.getGalleryMode() == GalleryMode.TILES) {
                    Loggy.warn(TAG, "Not supported gallery mode tiles for delete event");
                }
                else
                    getApp().getAnalytics().trackCalendarCropDeleted();
                int whichMode = getArguments().getInt(CROP_ACTIVITY_MODE);
                CropMode mode = CropMode.values()[whichMode];
                // Upload mode just closes the screen; return mode reports the file back with true.
                if (mode == CropMode.CROP_AND_UPLOAD) {
                    getScreenManager().popScreen();
                } else {
                    getScreenManager().finishCrop(CropActivity.this, fileInfo, true);
                }
            }
        });

        // Started after all views are wired, because the load writes the caption and clears the
        // crop view.
        loadCurrentImage();


        // Help shows on a fresh album start only. isFirstCrop is set to true before the dialog
        // opens, so the dialog appears once even if it is dismissed.
        if ((savedInstanceState == null) && (args.getGalleryMode() == GalleryMode.ALBUM_IMAGES)) {
            // show help
            final AppSettings settings = getApp().getSettings();
            if (!settings.isFirstCrop.getValue()) {
                settings.isFirstCrop.setValue(true);
                showDialogWithTitleAndButton(getString(R.string.crop_help), null, getString(R.string.ok), null);
            }
        }
    }
}
