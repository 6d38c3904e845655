/*
 * Lets the user edit one tile's photo: it loads the image, shows it in a main crop view, and
 * builds a strip of tile styles from TilesParameters, each with a live preview. The image bytes
 * are loaded, then decoded to the preview size and converted to grayscale on a computation thread,
 * and applyLoadedImage shows the result on the main thread. Tapping a tile writes its border type,
 * filter and frame color into the main view's crop data. It then refreshes the main image, the
 * frame overlay, the safe and bleed guides and the title colors. Any crop change in the main view
 * is copied to every tile preview. The strip's children are added in tileTypes order, and later
 * code looks a tile's type up by child index, so the two orders must stay the same; Next stores
 * the crop data in fileInfo, and Back with unsaved changes asks for confirmation.
 */
package il.co.eltevik.lupagroupa.tiles;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.image.ImageUtility;
import app.image.LoadedImage;
import app.image.Size2;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.analytics.TileDeleteSource;
import il.co.eltevik.view.BleedView;
import il.co.eltevik.view.CropImageBaseView;
import il.co.eltevik.view.CropImageGrid;
import il.co.eltevik.view.CropImageView;
import il.co.eltevik.view.TileBorderView;
import il.co.eltevik.view.TileFrameView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.schedulers.Schedulers;

public class TileEditFragment extends BaseFragment {

    private static final String TAG = "TileEdit";
    /**
     * FILE_INFO and TILES_PARAMETERS are argument keys filled by initArguments. The SAVE_ keys
     * hold the state written in onSaveInstanceState, which onCreate prefers on recreation.
     */
    private static final String FILE_INFO = "FILE_INFO";
    private static final String SAVE_FILE_INFO = "SAVE_FILE_INFO";
    private static final String TILES_PARAMETERS = "TILES_PARAMETERS";
    private static final String SAVE_CROP_IMAGE_DATA = "SAVE_CROP_IMAGE_DATA";

    /**
     * The file being edited. It comes from saved state or the arguments in onCreate, gets new crop
     * data in onNextClick, and is marked broken when a load fails for a non-network reason.
     */
    public CropFileInfo fileInfo;
    /**
     * The pending image load. Both result callbacks set it to null, and onDestroyView disposes
     * whatever is still running so no callback arrives after the view is gone.
     */
    public Disposable loadSubscription;
    /**
     * The crop data last matched to a tile by highlightTile. While it is null, fileInfo's crop
     * data is used instead, and it is saved across recreation.
     */
    public CropImageData cropData;
    /**
     * The color image decoded at preview size, paired with the grayscale altBitmap.
     * updateSelection switches the main view between them only when both are set.
     */
    public Bitmap bitmap;
    public Bitmap altBitmap;

    /**
     * Must run before the fragment is created. onCreate (on a fresh start) and onViewCreated read
     * both values from the arguments without a null check.
     */
    public void initArguments(CropFileInfo info, TilesParameters parameters) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TILES_PARAMETERS, parameters);
        bundle.putSerializable(FILE_INFO, info);
        setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, LayoutIds.tilecrop, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved file info and crop data win over the arguments. On a fresh start
        // cropData stays null until highlightTile matches a tile.
        if (savedInstanceState != null) {
            fileInfo = (CropFileInfo) savedInstanceState.getSerializable(SAVE_FILE_INFO);
            cropData = (CropImageData) savedInstanceState.getSerializable(SAVE_CROP_IMAGE_DATA);
        } else {
            fileInfo = (CropFileInfo) getArguments().getSerializable(FILE_INFO);
            cropData = null;
        }
    }

    @Override
    public void onDestroyView() {

        if (loadSubscription != null) {
            loadSubscription.dispose();
            loadSubscription = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Tiles Edit");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVE_FILE_INFO, fileInfo);
        outState.putSerializable(SAVE_CROP_IMAGE_DATA, cropData);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.CROP_FRAGMENT_TITLE));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // add image listener
        CropImageView cropImageView = (CropImageView) view.findViewById(LupaGroupResourceIds.cropImage);
        cropImageView.setClickable(true);
        // Every crop change made in the main view is pushed to all tile previews through
        // propagateCropData.
        cropImageView.setImageDataListener(new CropImageBaseView.ImageDataListener() {
            @Override
            public void onImageData(CropImageData data) {
                propagateCropData(data);
            }
        });

        // show grid
        CropImageGrid cropGrid = (CropImageGrid) view.findViewById(LupaGroupResourceIds.cropGrid);
        cropGrid.setGrid(true);

        View buttonRotate = view.findViewById(LupaGroupResourceIds.rotateButton);
        buttonRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view is looked up again at click time, so a click arriving after the view is
                // gone does nothing.
                View v = getView();
                if (v != null) {
                    CropImageView avatarView = (CropImageView) v.findViewById(LupaGroupResourceIds.cropImage);
                    avatarView.rotateAndRedetect();
                }
            }
        });

        View buttonFlip = view.findViewById(LupaGroupResourceIds.flipButton);
        buttonFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = getView();
                if (v != null) {
                    CropImageView avatarView = (CropImageView) v.findViewById(LupaGroupResourceIds.cropImage);
                    avatarView.flipAndRedetect();
                }
            }
        });

        View deleteButton = view.findViewById(LupaGroupResourceIds.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // make sure the button does not register multiple clicks
                view.setEnabled(false);

                // report tracking event
                getApp().getAnalytics().trackTileDeleted(TileDeleteSource.CROP);

                // finish editing with the tile marked for deletion
                getScreenManager().onTileEditFinished(TileEditFragment.this, fileInfo, true);
            }
        });

        // The parameters come only from the arguments, and nothing in this fragment writes them
        // back.
        final TilesParameters parameters = (TilesParameters) getArguments().getSerializable(TILES_PARAMETERS);

        // Guide insets as a ratio of tile size: one for the passepartout border, one for the frame
        // width.
        final float passepartoutFraction = parameters.getPassepartoutSize() / parameters.getTileSize();
        final float frameFraction = parameters.getFrameWidthSize() / parameters.getTileSize();

        // add the tiles
        final ViewGroup container = (ViewGroup) view.findViewById(LupaGroupResourceIds.tilesContainer);
        // Saved crop data comes first, then the file's own; both may be null on a first edit.
        CropImageData cropData = this.cropData;
        if (cropData == null) {
            cropData = fileInfo.getCropImageData();
        }
        // The content ratio is used only when crop data exists, has no frame color and has border
        // type 0. Otherwise tiles get 1.0, which addTileItem passes on as each preview's bleed
        // multiplier.
        final float contentRatio = ((cropData != null && cropData.getFrameColorId() == null && cropData.getBorderType() == 0) ? parameters.getContentRatio() : 1.0f);
        // With exactly four tile types each tile gets a fixed, weighted width; any other count
        // only sets a minimum width (see addTileItem).
        final int dim = 4;
        ArrayList<TilesParameters.TileType> tileTypes = parameters.getTileTypes();
        final int numTileTypes = tileTypes.size();
        for (TilesParameters.TileType tileType : tileTypes) {
            // Passepartout types inset their guides by the passepartout fraction and frame types
            // by the frame fraction; other types get 0. A type that is both uses the passepartout
            // fraction, because that check comes first.
            double fraction = 0.0;
            if (tileType.isPassepartoutBorder()) {
                fraction = passepartoutFraction;
            } else if (tileType.isFrameMaterial()) {
                fraction = frameFraction;
            }

            // Tiles are appended in tileTypes order, which updatePreviews and highlightTile rely
            // on. The image load starts only after all tiles exist, because applyLoadedImage fills
            // their previews.
            addTileItem(container, tileType, (float) fraction, contentRatio, frameFraction, numTileTypes == dim);
        }

        // load current image
        loadCurrentImage();
    }

    @Override
    public void onMenuItemEnabled(MenuItem item) {
        // The item stays disabled while the file is marked broken. The load's error path calls
        // refreshOptionsMenu right after marking the file broken.
        if (fileInfo.isBroken()) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }
    }

    /**
     * Uses the crop view's laid-out size. Before layout its width is 0, so the fallback is a
     * square of the display's shorter side: a 1080x2340 display gives 1080x1080.
     */
    private Size2 getPreviewSize() {
        CropImageView cropImageView = (CropImageView) getView().findViewById(LupaGroupResourceIds.cropImage);
        if (cropImageView.getWidth() != 0) {
            return new Size2(cropImageView.getWidth(), cropImageView.getHeight());
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int min = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
            return new Size2(min, min);
        }
    }

    /**
     * Needs the view to exist, since getView is not null-checked here. It clears the main image,
     * takes the target size on the main thread, and starts the load, decode and grayscale chain.
     */
    private void loadCurrentImage() {
        Loggy.debug(TAG, "setCurrentImage");
        final View view = getView();

        // show the loading image
        final ImageView imageView = (ImageView) view.findViewById(LupaGroupResourceIds.loadingImage);
        imageView.setVisibility(View.VISIBLE);
        final CropImageView cropImageView = (CropImageView) view.findViewById(LupaGroupResourceIds.cropImage);

        // hide existing image if any
        cropImageView.setImageWithBytes(null, null, 0, null);

        // load the image scaled to the preview size
        final Size2 size = getPreviewSize();
        // Paired with hideLoader2, which both the success and the error callbacks call.
        showLoader2();

        // Stored so onDestroyView can dispose it. Each callback nulls it first because the load
        // has then finished.
        loadSubscription = getApp().getImageLoaderFactory().loadImage(fileInfo.getUrl(), fileInfo.getImageSource())
                .observeOn(Schedulers.computation())
                .map(new Function<LoadedImage, TileCropResult>() {
                    @Override
                    public TileCropResult apply(LoadedImage loaded) throws Exception {
                        // Runs on the computation scheduler. The decode gets both the source size
                        // and the preview size, and any exception thrown here goes to the error
                        // consumer below.
                        Size2 imageSize = loaded.getSize();

                        // decode bitmap
                        Bitmap bitmap = ImageUtility.decodeBitmapOrThrow(loaded.getBytes(), imageSize.getWidth(), imageSize.getHeight(), size.getWidth(), size.getHeight());

                        TileCropResult result = new TileCropResult();
                        result.bitmap = bitmap;

                        // The grayscale copy is made once here, so switching the filter later
                        // needs no new decode.
                        Bitmap preview = new ImageUtility().toGrayscale(bitmap);
                        result.preview = preview;

                        result.source = loaded;
                        return result;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<TileCropResult>() {
                    @Override
                    public void accept(TileCropResult result) throws Exception {
                        loadSubscription = null;
                        hideLoader2();

                        // apply to image view
                        TileEditFragment.this.applyLoadedImage(result.bitmap, result.preview, result.source);
                    }

                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) throws Exception {
                        loadSubscription = null;
                        hideLoader2();

                        // Every failure is logged, but only non-network errors mark the file
                        // broken. A network error just hides the loader and leaves the file
                        // usable.
                        Loggy.errorThrowable(TAG, "error while loading image", error);

                        // the image is only marked as broken when it is not a network issue
                        if (!(error instanceof ImageLoaderFactory.NetworkError)) {
                            // mark file as broken
                            fileInfo.setBroken(true);

                            // show the place holder
                            showPlaceholder();

                            // refresh the menu
                            refreshOptionsMenu();
                        }
                    }

                });
    }

    private void showPlaceholder() {
        View view = getView();
        if (view != null) {
            view.findViewById(LupaGroupResourceIds.brokenPlaceholder).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates one tile, sizes it, fills its label, title, border colors and frame from tileType,
     * and makes a click select that type. It then insets its four guides by fraction, uses
     * cutoffPercent as the preview's bleed multiplier, and appends the tile to the container.
     */
    public final void addTileItem(ViewGroup container, final TilesParameters.TileType tileType, float fraction, float cutoffPercent, float frameFraction, boolean imposeMinWidth) {
        View tileLayout = getLayoutInflater().inflate(LayoutIds.tileItem, container, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int min = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
        int dim = 4;
        // A quarter of the shorter display side after margins on both ends. For example, 1080 with
        // a 24px margin gives (1080 - 48) / 4 = 258px, and the integer division drops any
        // remainder.
        int width = (min - getResources().getDimensionPixelOffset(DimenIds.tileListMargin) * 2) / dim;

        // With four tiles each gets that base width plus layout weight 2 to share leftover space.
        // With any other count the width is only a minimum, so tiles may grow wider.
        if (imposeMinWidth) {
            tileLayout.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 2f));
        } else {
            tileLayout.setMinimumWidth(width);
        }

        // set the display text
        TextView textView = (TextView) tileLayout.findViewById(LupaGroupResourceIds.tileDisplayText);
        String displayText = tileType.getDisplayText();
        // Empty display text hides the label with INVISIBLE, so it still keeps its space in the
        // layout.
        if (!displayText.isEmpty()) {
            textView.setText(displayText);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
        // set the title
        textView = (TextView) tileLayout.findViewById(LupaGroupResourceIds.tileTitle);
        textView.setText(tileType.getTitle());

        // add border colors
        String rightSideColor = tileType.getRightSideColor();
        String bottomSideColor = tileType.getBottomSideColor();
        // Border colors are set only when both sides are given. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (!rightSideColor.isEmpty() && !bottomSideColor.isEmpty()) {
            TileBorderView borderView = (TileBorderView) tileLayout.findViewById(LupaGroupResourceIds.tileBorder);
            borderView.setColors(Color.parseColor(tileType.getRightSideColor()), Color.parseColor(tileType.getBottomSideColor()));
        }

        // add frame
        TileFrameView tileFrameView = (TileFrameView) tileLayout.findViewById(LupaGroupResourceIds.tileFrame);
        // Frame tiles draw the frame at the frame fraction, whatever guide fraction this tile was
        // given.
        if (tileType.isFrameMaterial()) {
            tileFrameView.setFraction(frameFraction, Color.parseColor(tileType.getFrontColor()));
            tileFrameView.setVisibility(View.VISIBLE);
        } else {
            tileFrameView.setVisibility(View.GONE);
        }

        tileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTileType(tileType);
            }
        });

        // layout guides
        layoutTileGuides(tileLayout, fraction, cutoffPercent);

        // add the tile to the fragment
        container.addView(tileLayout);
    }

    /**
     * Runs on the main thread once the load succeeds. It picks the saved crop data, then the
     * file's, and otherwise builds a default, then updates the main view, the tile previews, the
     * selection and the title highlight. The main view gets a new CropImageData made from the
     * chosen one, while the tiles receive the chosen object itself.
     */
    public final void applyLoadedImage(Bitmap bitmap, Bitmap altBitmap, LoadedImage loadedImage) {
        this.bitmap = bitmap;
        this.altBitmap = altBitmap;

        TilesParameters parameters = (TilesParameters) getArguments().getSerializable(TILES_PARAMETERS);
        int imageSize = parameters.getImageSize();

        CropImageData cropData = this.cropData;
        if (cropData == null) {
            cropData = fileInfo.getCropImageData();
        }

        // cropData may still be null
        if (cropData == null) {
            // set the default crop data
            Size2 size2 = new Size2(imageSize, imageSize);
            // The default crop is built from the loaded image's size and rotation with a square
            // target of imageSize pixels per side.
            cropData = new CropImageData(loadedImage.getSize(), loadedImage.getRotation(), size2);
        }

        View view = getView();
        if (view != null) {
            CropImageView cropImageView = (CropImageView) view.findViewById(LupaGroupResourceIds.cropImage);
            // Filter 1 is the black-and-white setting that selectTileType writes, so the grayscale
            // copy is shown for it and the color bitmap otherwise.
            cropImageView.setImageWithBytes(cropData.getFilter() == 1 ? altBitmap : bitmap, new CropImageData(cropData), imageSize, loadedImage.getBytes());

            // hide the loading image
            ImageView imageView = (ImageView) view.findViewById(LupaGroupResourceIds.loadingImage);
            imageView.setVisibility(View.INVISIBLE);
        }

        // set the image on the tiles
        updatePreviews(bitmap, cropData);

        // set the border for the selected tile
        updateSelection(cropData);

        // set the text color
        highlightTile(cropData, true);
    }

    /**
     * Gives every tile preview the image and crop data. Black-and-white tiles get a grayscale
     * bitmap made for that tile, and the others get the color bitmap. Child idx must match
     * tileTypes.get(idx), so there can't be more children than tile types.
     */
    public final void updatePreviews(Bitmap bitmap, CropImageData cropData) {
        View view = getView();
        if (view != null) {
            final ArrayList<TilesParameters.TileType> tileTypes = ((TilesParameters) getArguments().getSerializable(TILES_PARAMETERS)).getTileTypes();
            ViewGroup container = (ViewGroup) view.findViewById(LupaGroupResourceIds.tilesContainer);
            for (int idx = 0; idx < container.getChildCount(); ++idx) {
                View childView = container.getChildAt(idx);
                TilesParameters.TileType tileType = tileTypes.get(idx);
                CropImageView cropImageView = (CropImageView) childView.findViewById(LupaGroupResourceIds.tileImage);
                if (tileType.isBlackAndWhiteFilter()) {
                    ImageUtility imageUtility = new ImageUtility();
                    Bitmap altBitmap = imageUtility.toGrayscale(bitmap);
                    cropImageView.setImageWithBytes(altBitmap, cropData, 0, null);
                } else {
                    cropImageView.setImageWithBytes(bitmap, cropData, 0, null);
                }
            }
        }
    }

    /**
     * Finds the first tile type whose frame color, black-and-white flag and passepartout flag all
     * match the crop data. It then refreshes the main image, the frame overlay, and the safe and
     * bleed guides, and returns at once on null crop data.
     */
    public final void updateSelection(CropImageData cropData) {
        if (cropData == null) {
            return;
        }
        TilesParameters.TileType tileType = null;
        boolean isTinted = cropData.getFilter() == 1;
        boolean passepartoutBorder = cropData.getBorderType() == 1;
        String frameColorId = cropData.getFrameColorId();
        // A missing frame color id is compared as the empty string, so it matches types whose
        // frame color is empty.
        if (frameColorId == null) {
            frameColorId = "";
        }
        final ArrayList<TilesParameters.TileType> tileTypes = ((TilesParameters) getArguments().getSerializable(TILES_PARAMETERS)).getTileTypes();
        for (TilesParameters.TileType type : tileTypes) {
            if (type.getFrameColor().equals(frameColorId) &&
                    type.isBlackAndWhiteFilter() == isTinted &&
                    type.isPassepartoutBorder() == passepartoutBorder) {
                tileType = type;
                break;
            }
        }

        // update photo
        Bitmap bitmap = this.bitmap;
        // Before the load finishes both bitmaps are null, so the main image is left unchanged.
        if (bitmap != null && altBitmap != null) {
            Bitmap image = isTinted ? altBitmap : bitmap;

            View view = getView();
            if (view != null) {
                CropImageView cropImageView = (CropImageView) view.findViewById(LupaGroupResourceIds.cropImage);
                cropImageView.setImageBitmap(image);
            }
        }

        // update frame
        boolean frame = false;
        // With no match the frame overlay is not touched and frame stays false, so the guides are
        // laid out as for an unframed tile.
        if (tileType != null) {
            String frameColor = tileType.getFrontColor();
            frame = !TextUtils.isEmpty(frameColor);
            updateFrame(frameColor);
        } else {
            Loggy.error(TAG, "no tile type found");
        }

        // Passepartout hides the bleed overlay and zeroes the bleed guides. Without passepartout
        // the bleed guides are set, and the overlay shows only when there is no frame. For
        // example, framed without passepartout gives updateBleedMargins(true, false): guides at
        // the bleed fraction, overlay invisible.
        updateSafeMargins(passepartoutBorder, frame);
        updateBleedMargins(!passepartoutBorder, !frame);
    }

    /**
     * A null or empty color hides the overlay. Otherwise the frame is drawn at frameWidth /
     * tileSize of the tile in the parsed color.
     */
    public final void updateFrame(String color) {
        View view = getView();
        if (view != null) {
            TileFrameView tileFrameView = (TileFrameView) view.findViewById(LupaGroupResourceIds.frameOverlay);
            if (!TextUtils.isEmpty(color)) {
                TilesParameters parameters = (TilesParameters) getArguments().getSerializable(TILES_PARAMETERS);
                float fraction = parameters.getFrameWidthSize() / parameters.getTileSize();
                tileFrameView.setFraction(fraction, Color.parseColor(color));
                tileFrameView.setVisibility(View.VISIBLE);
                tileFrameView.invalidate();
            } else {
                tileFrameView.setVisibility(View.GONE);
            }
        }
    }

    public final void updateSafeMargins(boolean passepartoutBorder, boolean hasFrame) {
        // show safe margins
        View view = getView();
        if (view != null) {
            TilesParameters parameters = (TilesParameters) getArguments().getSerializable(TILES_PARAMETERS);
            // Passepartout wins when both flags are set, and neither flag leaves a fraction of 0,
            // so the guides collapse.
            float guideFraction = 0.0f;
            if (passepartoutBorder) {
                guideFraction = parameters.getPassepartoutSize() / parameters.getTileSize();
            } else if (hasFrame) {
                // For framed tiles the safe inset is the frame fraction minus the bleed fraction.
                guideFraction = parameters.getFrameWidthSize() / parameters.getTileSize()
                        - parameters.getBleedSize() / parameters.getTileSize();
            }

            // Two guides are vertical, two horizontal. The same fraction goes to all four
            // so the margin is equal on every side, and each params object is set back so the
            // change is laid out.
            View verticalGuide1 = view.findViewById(LupaGroupResourceIds.safeVerticalGuide1);
            View horizontalGuide1 = view.findViewById(LupaGroupResourceIds.safeHorizontalGuide1);
            View horizontalGuide2 = view.findViewById(LupaGroupResourceIds.safeHorizontalGuide2);
            View verticalGuide2 = view.findViewById(LupaGroupResourceIds.safeVerticalGuide2);

            // set layout params
            ConstraintLayout.LayoutParams vg1LayoutParams = (ConstraintLayout.LayoutParams) verticalGuide1.getLayoutParams();
            vg1LayoutParams.matchConstraintPercentWidth = guideFraction;
            verticalGuide1.setLayoutParams(vg1LayoutParams);

            ConstraintLayout.LayoutParams vg2LayoutParams = (ConstraintLayout.LayoutParams) verticalGuide2.getLayoutParams();
            vg2LayoutParams.matchConstraintPercentWidth = guideFraction;
            verticalGuide2.setLayoutParams(vg2LayoutParams);

            ConstraintLayout.LayoutParams hg1LayoutParams = (ConstraintLayout.LayoutParams) horizontalGuide1.getLayoutParams();
            hg1LayoutParams.matchConstraintPercentHeight = guideFraction;
            horizontalGuide1.setLayoutParams(hg1LayoutParams);

            ConstraintLayout.LayoutParams hg2LayoutParams = (ConstraintLayout.LayoutParams) horizontalGuide2.getLayoutParams();
            hg2LayoutParams.matchConstraintPercentHeight = guideFraction;
            horizontalGuide2.setLayoutParams(hg2LayoutParams);
        }
    }

    /**
     * guideFraction stays 0 when showBleed is false, which collapses all four bleed guides. When
     * showBleed is true the guides take the bleed fraction even if the overlay itself is hidden.
     */
    public final void updateBleedMargins(boolean showBleed, boolean showBleedOverlay) {
        // update bleed safe margins
        View view = getView();
        if (view != null) {
            // show bleed border
            float guideFraction = 0.0f;
            BleedView bleedView = (BleedView) view.findViewById(LupaGroupResourceIds.bleedBorder);
            if (showBleed) {
                // get the bleed width
                TilesParameters parameters = (TilesParameters) getArguments().getSerializable(TILES_PARAMETERS);
                guideFraction = parameters.getBleedSize() / parameters.getTileSize();

                if (showBleedOverlay) {
                    bleedView.setBleedBorderPercentWidth(guideFraction);
                    bleedView.setVisibility(View.VISIBLE);
                } else {
                    bleedView.setVisibility(View.INVISIBLE);
                }
            } else {
                bleedView.setVisibility(View.INVISIBLE);
            }

            View bleedVG1 = view.findViewById(LupaGroupResourceIds.bleedVerticalGuide1);
            View bleedVG2 = view.findViewById(LupaGroupResourceIds.bleedVerticalGuide2);
            View bleedHG1 = view.findViewById(LupaGroupResourceIds.bleedHorizontalGuide1);
            View bleedHG2 = view.findViewById(LupaGroupResourceIds.bleedHorizontalGuide2);

            // set layout params
            ConstraintLayout.LayoutParams bvg1LayoutParams = (ConstraintLayout.LayoutParams) bleedVG1.getLayoutParams();
            bvg1LayoutParams.matchConstraintPercentWidth = guideFraction;
            bleedVG1.setLayoutParams(bvg1LayoutParams);

            ConstraintLayout.LayoutParams bvg4LayoutParams = (ConstraintLayout.LayoutParams) bleedVG2.getLayoutParams();
            bvg4LayoutParams.matchConstraintPercentWidth = guideFraction;
            bleedVG2.setLayoutParams(bvg4LayoutParams);

            ConstraintLayout.LayoutParams bvg2LayoutParams = (ConstraintLayout.LayoutParams) bleedHG1.getLayoutParams();
            bvg2LayoutParams.matchConstraintPercentHeight = guideFraction;
            bleedHG1.setLayoutParams(bvg2LayoutParams);

            ConstraintLayout.LayoutParams bvg3LayoutParams = (ConstraintLayout.LayoutParams) bleedHG2.getLayoutParams();
            bvg3LayoutParams.matchConstraintPercentHeight = guideFraction;
            bleedHG2.setLayoutParams(bvg3LayoutParams);
        }
    }

    /**
     * Colors the title of every tile whose frame color, border and filter match cropData; unlike
     * updateSelection, this can mark more than one tile. cropData must not be null because it is
     * dereferenced without a check. isShow asks for the matched tile to be scrolled into view.
     */
    public final void highlightTile(CropImageData cropData, boolean isShow) {
        View view = getView();
        if (view != null) {
            int borderType = cropData.getBorderType();
            boolean showSafeGuides = borderType == 1;
            boolean tinted = cropData.getFilter() == 1;
            String frameColorId = cropData.getFrameColorId();
            if (frameColorId == null) {
                frameColorId = "";
            }

            int selectedColor = getThemeColor(ColorIds.tileTitleSelected);
            int unselectedColor = getThemeColor(ColorIds.tileTitleUnselected);

            final ArrayList<TilesParameters.TileType> tileTypes = ((TilesParameters) getArguments().getSerializable(TILES_PARAMETERS)).getTileTypes();
            ViewGroup container = (ViewGroup) view.findViewById(LupaGroupResourceIds.tilesContainer);
            for (int i = 0; i < container.getChildCount(); ++i) {
                final View child = container.getChildAt(i);
                TilesParameters.TileType tileType = tileTypes.get(i);
                TextView textView = (TextView) child.findViewById(LupaGroupResourceIds.tileTitle);
                if (tileType.getFrameColor().equals(frameColorId) && showSafeGuides == tileType.isPassepartoutBorder() && tinted == tileType.isBlackAndWhiteFilter()) {
                    textView.setTextColor(selectedColor);
                    // Only a match records cropData, so with no matching tile this.cropData keeps
                    // its previous value.
                    this.cropData = cropData;

                    if (isShow) {
                        // scroll to the selected tile
                        final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(LupaGroupResourceIds.tilesScroll);
                        // Centering runs 100ms later and reads the child's position at that time.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Scrolls so the child's center sits at the scroll view's center.
                                // For example, left 600, width 258 and a viewport of 1000 give x =
                                // 600 + 129 - 500 = 229.
                                int x = (child.getLeft() + child.getWidth() / 2) - scrollView.getWidth() / 2;
                                scrollView.smoothScrollTo(x, 0);
                            }
                        }, 100);
                    }
                } else {
                    textView.setTextColor(unselectedColor);
                }
            }
        }
    }

    /**
     * Writes the tile's settings into the main view's crop data: border 1 for passepartout else 0,
     * filter 1 for black-and-white else 0, and the frame color only for frame types, else null. It
     * sets the data back and refreshes the display without scrolling. It does nothing until the
     * main view has crop data.
     */
    public final void selectTileType(TilesParameters.TileType tileType) {
        final View view = getView();
        if (view != null) {

            final CropImageView cropImageView = (CropImageView) view.findViewById(LupaGroupResourceIds.cropImage);

            CropImageData cropData = cropImageView.getCropImageData();
            if (cropData != null) {

                // show preview over original image
                int border = tileType.isPassepartoutBorder() ? 1 : 0;
                int filter = tileType.isBlackAndWhiteFilter() ? 1 : 0;

                cropData.setBorderType(border);
                cropData.setFilter(filter);
                if (tileType.isFrameMaterial()) {
                    cropData.setFrameColorId(tileType.getFrameColor());
                } else {
                    cropData.setFrameColorId(null);
                }

                cropImageView.setCropImageData(cropData);

                updateSelection(cropData);

                highlightTile(cropData, false);
            }
        }
    }

    /**
     * Sets the preview's bleed multiplier and insets all four guides by the same fraction of the
     * tile's width or height. A fraction of 0 leaves no inset.
     */
    public final void layoutTileGuides(View tile, float fraction, float cutoffPercent) {

        // setup drawing
        CropImageView cropImageView = (CropImageView) tile.findViewById(LupaGroupResourceIds.tileImage);
        cropImageView.setBleedMultiplier(cutoffPercent);

        Space verticalGuide1  = (Space) tile.findViewById(LupaGroupResourceIds.tileVerticalGuide1);
        View horizontalGuide1  = tile.findViewById(LupaGroupResourceIds.tileHorizontalGuide1);
        View horizontalGuide2  = tile.findViewById(LupaGroupResourceIds.tileHorizontalGuide2);
        View verticalGuide2  = tile.findViewById(LupaGroupResourceIds.tileVerticalGuide2);

        // set layout params
        ConstraintLayout.LayoutParams vg1LayoutParams = (ConstraintLayout.LayoutParams)verticalGuide1.getLayoutParams();
        vg1LayoutParams.matchConstraintPercentWidth = fraction;
        verticalGuide1.setLayoutParams(vg1LayoutParams);

        ConstraintLayout.LayoutParams vg2LayoutParams = (ConstraintLayout.LayoutParams)verticalGuide2.getLayoutParams();
        vg2LayoutParams.matchConstraintPercentWidth = fraction;
        verticalGuide2.setLayoutParams(vg2LayoutParams);

        ConstraintLayout.LayoutParams hg1LayoutParams = (ConstraintLayout.LayoutParams)horizontalGuide1.getLayoutParams();
        hg1LayoutParams.matchConstraintPercentHeight = fraction;
        horizontalGuide1.setLayoutParams(hg1LayoutParams);

        ConstraintLayout.LayoutParams hg2LayoutParams = (ConstraintLayout.LayoutParams)horizontalGuide2.getLayoutParams();
        hg2LayoutParams.matchConstraintPercentHeight = fraction;
        horizontalGuide2.setLayoutParams(hg2LayoutParams);
    }
    /**
     * Hands the same data argument to every tile preview; null data or a missing view does
     * nothing.
     */
    public final void propagateCropData(CropImageData data) {
        // apply crop data change to other tiles
        View view = getView();
        if (view != null && data != null) {
            ViewGroup container = (ViewGroup) view.findViewById(LupaGroupResourceIds.tilesContainer);
            for (int i = 0; i < container.getChildCount(); ++i) {
                View child = container.getChildAt(i);
                CropImageView cropImageView = (CropImageView) child.findViewById(LupaGroupResourceIds.tileImage);
                cropImageView.setCropImageData(data);
            }
        }
    }

    @Override
    public boolean onBackPressed2() {
        Loggy.debug(TAG, "onBackPressed");

        // check if we're editing our image
        View view = getView();
        if (view != null) {
            CropImageView imageView = (CropImageView) view.findViewById(LupaGroupResourceIds.cropImage);
            if (!Objects.equals(imageView.getCropImageData(), fileInfo.getCropImageData())) {
                showDialogWithTwoButtons(getString(StringIds.CROP_BACK_TITLE), getString(StringIds.CROP_BACK_TEXT),
                        getString(StringIds.CROP_BACK_YES), new ActionCallback() {

                            @Override
                            public void onConfirm() {
                                getScreenManager().goBack();
                            }
                        }, null);
                return true;
            }
        }
        return super.onBackPressed2();
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(StringIds.CROP_NEXT_BUTTON_TEXT);
    }

    @Override
    public void onNextClick() {
        View view = getView();
        if (view != null) {
            CropImageView cropImageView = (CropImageView) view.findViewById(LupaGroupResourceIds.cropImage);
            CropImageData data = cropImageView.getCropImageData();
            fileInfo.setCropImageData(data);

            CropImageData d2 = ((CropFileInfo) getArguments().getSerializable(FILE_INFO)).getCropImageData();
            // Missing crop data counts as no rotation and no flip. For example, none before and a
            // total rotation of 90 after reports a rotation.
            float previousRotateAngle = 0;
            boolean previousFlipVertical = false;
            boolean previousFlipHorizontal = false;
            if (d2 != null) {
                previousRotateAngle = d2.getTotalRotation();
                previousFlipVertical = d2.isFlipVertical();
                previousFlipHorizontal = d2.isFlipHorizontal();
            }

            d2 = fileInfo.getCropImageData();
            float newRotateAngle = 0;
            boolean newFlipVertical = false;
            boolean newFlipHorizontal = false;
            if (d2 != null) {
                newRotateAngle = d2.getTotalRotation();
                newFlipVertical = d2.isFlipVertical();
                newFlipHorizontal = d2.isFlipHorizontal();
            }

            // report photo edit changed event
            boolean isCropFrame = d2 != null && d2.getBorderType() == 1;
            boolean isGrayScale = d2 != null && d2.getFilter() == 1;
            boolean isRotate = previousRotateAngle != newRotateAngle;
            boolean isFlip = (previousFlipVertical != newFlipVertical) || (previousFlipHorizontal != newFlipHorizontal);
            getApp().getAnalytics().trackTileEditSaved(isCropFrame, isGrayScale, isRotate, isFlip);

            // false marks the tile as kept, while the delete button passes true for the same call.
            getScreenManager().onTileEditFinished(this, fileInfo, false);
        }
    }
}
