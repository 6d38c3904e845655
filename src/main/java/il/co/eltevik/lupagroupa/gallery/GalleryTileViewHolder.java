/*
 * Holds the views of one gallery tile in a recycled list and fills them from a CropFileInfo. The
 * constructor looks up the child views once and fixes the ratio layout's aspect ratio from
 * imageSize. bind picks one of three states (loading, placeholder or image) and sets the guides.
 * For design tiles it starts an async bitmap load whose Disposable lives in imageLoadDisposable
 * until a callback or onRecycled clears it. Once the image view has been laid out, its measured
 * size goes to the listener through onTileSized. onRecycled cancels pending work and tells the
 * listener the tile is free.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.image.Size2;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.view.ImageViewWithLayout;
import il.co.eltevik.view.RatioRelativeLayout;
import il.co.eltevik.view.TileBorderView;
import il.co.eltevik.view.TileFrameView;

import io.reactivex.rxjava3.disposables.Disposable;


import recycler.BaseImageViewHolder;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;


public class GalleryTileViewHolder extends BaseImageViewHolder {
    public ImageLoaderFactory imageLoaderFactory;
    public ImageViewWithLayout image;
    public ImageView overlayIcon;
    public TextView label;
    public View placeholder;
    public View startGuideA;
    public View startGuideB;
    public View endGuideA;
    public View endGuideB;
    public TileBorderView border;
    public TileFrameView tileFrame;
    @NonNull
    public View tileOverlay;
    @NonNull
    public View selectionMark;
    public RatioRelativeLayout ratioLayout;
    public FrameLayout loadingContainer;
    public GalleryMode mode;

    public Size2 imageSize;
    public float primaryRatio;
    public float secondaryRatio;
    public String fileId;
    public GalleryTileListener listener;
    /**
     * Non-null only while a design-tile load is in flight; both load callbacks and onRecycled
     * reset it to null.
     */
    public Disposable imageLoadDisposable;

    /**
     * Callbacks to the owner of the tile: one when the holder is recycled, and one with the
     * laid-out pixel size of the image view.
     */
    public interface GalleryTileListener {
        void onTileRecycled(GalleryTileViewHolder tile);
        void onTileSized(GalleryTileViewHolder tile, Size2 size);
    }

    public GalleryTileViewHolder(ImageLoaderFactory imageLoaderFactory, GalleryMode mode,
                                 Size2 imageSize, @NonNull View itemView, float primaryRatio,
                                 float secondaryRatio, GalleryTileListener listener) {
        super(itemView);
        this.imageLoaderFactory = imageLoaderFactory;
        this.mode = mode;
        this.imageSize = imageSize;
        this.primaryRatio = primaryRatio;
        this.secondaryRatio = secondaryRatio;
        this.listener = listener;

        image = itemView.findViewById(LupaGroupResourceIds.yg);
        overlayIcon = itemView.findViewById(LupaGroupResourceIds.ug);
        label = itemView.findViewById(LupaGroupResourceIds.zg);
        placeholder = itemView.findViewById(LupaGroupResourceIds.vg);
        startGuideA = itemView.findViewById(LupaGroupResourceIds.uf);
        startGuideB = itemView.findViewById(LupaGroupResourceIds.vf);
        endGuideA = itemView.findViewById(LupaGroupResourceIds.wf);
        endGuideB = itemView.findViewById(LupaGroupResourceIds.tf);
        border = itemView.findViewById(LupaGroupResourceIds.sf);
        tileFrame = itemView.findViewById(LupaGroupResourceIds.xf);
        tileOverlay = itemView.findViewById(LupaGroupResourceIds.Bg);
        selectionMark = itemView.findViewById(LupaGroupResourceIds.Ag);
        ratioLayout = itemView.findViewById(LupaGroupResourceIds.xg);
        loadingContainer = itemView.findViewById(LupaGroupResourceIds.wg);

        // The cast to double avoids integer division, so 1200x800 gives 1.5 and not 1. A zero
        // height gives Infinity, or NaN if the width is zero too, rather than an exception.
        double imageRatio = (double)imageSize.getWidth() / imageSize.getHeight();
        ratioLayout.setAspectRatio(imageRatio, 0);
    }

    /**
     * Disposes the load first, so a bitmap that arrives late is never shown on a tile already
     * rebound to other data. It also clears the layout listener set by awaitMeasureThenReport, so
     * a later layout does not report a size for the old binding.
     */
    @Override
    public void onRecycled() {
        super.onRecycled();
        if (imageLoadDisposable != null) {
            imageLoadDisposable.dispose();
            imageLoadDisposable = null;
        }
        image.setImageBitmap(null);
        image.setLayoutListener(null);
        overlayIcon.setVisibility(View.GONE);
        listener.onTileRecycled(this);
    }

    /**
     * Mode decides the extras. MULTI_MONTHS shows the date label; TILES shows the overlay except
     * for design-tile sources. The label is left untouched in other modes.
     */
    public void bind(CropFileInfo cropFileInfo, String dateFormatted) {
        ImageSource source = cropFileInfo.getImageSource();
        fileId = cropFileInfo.getInfoId();
        if(mode == GalleryMode.MULTI_MONTHS) {
            label.setText(dateFormatted);
            label.setVisibility(View.VISIBLE);
        } else if(mode == GalleryMode.TILES) {
            if(source == ImageSource.DESIGN_TILES) {
                tileOverlay.setVisibility(View.GONE);
            } else {
                tileOverlay.setVisibility(View.VISIBLE);
            }
        }

        // Holders are reused, so the overlay icon and spinner are reset on every bind. Only
        // showBitmap and showLoadingState turn them back on.
        overlayIcon.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        if (cropFileInfo.isBroken()) {
            showLoadingState();
        } else if (mode == GalleryMode.MULTI_MONTHS && !cropFileInfo.hasUrl()) {
            image.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
            image.setImageResource(DrawableIds.E1);
            if (source == ImageSource.DESIGN_TILES) {
                loadDesignTile(cropFileInfo.getUrl());
            }
            awaitMeasureThenReport();
        }
        boolean isAlt = false;
        boolean isBorder = false;
        CropImageData cropImageData = cropFileInfo.getCropImageData();
        if (cropImageData != null) {
            // A border type of 1 wins over a frame colour in applyGuides; with neither, the guides
            // collapse to 0.
            isAlt = cropImageData.getBorderType() == 1;
            isBorder = cropImageData.getFrameColorId() != null;
        }
        applyGuides(isAlt, isBorder);

    }

    /**
     * colorA and colorB must be non-null, because isEmpty is called on them directly. A custom
     * border needs both strings. Color.parseColor throws IllegalArgumentException on a string it
     * cannot parse. frameColorId goes through TextUtils.isEmpty, so null just hides the frame.
     */
    public void bindTileStyle(String frameColorId, String colorA, String colorB, float frameFraction) {
        if (!colorA.isEmpty() && !colorB.isEmpty()) {
            border.setColors(Color.parseColor(colorA), Color.parseColor(colorB));
        } else {
            border.setDefaultColors();
        }

        if (!TextUtils.isEmpty(frameColorId)) {
            tileFrame.setFraction(frameFraction, Color.parseColor(frameColorId));
            tileFrame.setVisibility(View.VISIBLE);
        } else {
            tileFrame.setVisibility(View.GONE);
        }
    }

    @NonNull
    public View getRatioLayout() {
        return ratioLayout;
    }

    @NonNull
    public View getSelectionMark() {
        return selectionMark;
    }

    public String getFileId() { return fileId; }

    public @NonNull View getTileOverlay() {
        return tileOverlay;
    }

    /**
     * Disposing the previous subscription first means only the newest request can call showBitmap.
     * The observeOn runs both callbacks on the main thread, where the views may be touched.
     */
    public final void loadDesignTile(String fileName) {
        if (imageLoadDisposable != null) {
            imageLoadDisposable.dispose();
        }
        imageLoadDisposable = imageLoaderFactory.loadBitmap(fileName, ImageSource.DESIGN_TILES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception {
                        imageLoadDisposable = null;
                        showBitmap(bitmap);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        imageLoadDisposable = null;
                        Loggy.errorThrowable("UploadSummaryViewHolder", "error while loading design tile image", t);
                    }
                });
    }

    /**
     * Hides the image and the placeholder together, so only the spinner shows for a broken entry.
     */
    public void showLoadingState() {
        image.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the view's current width and height. These are only meaningful after layout, so
     * callers go through awaitMeasureThenReport.
     */
    public final void reportImageSize() {
        Size2 viewSize = new Size2(image.getWidth(), image.getHeight());
        listener.onTileSized(this, viewSize);
    }

    /**
     * If the view is already laid out, it reports at once. Otherwise it installs a one-off
     * listener that reports through onLayoutReady once layout completes.
     */
    public final void awaitMeasureThenReport() {
        if (image.wasLaidOut()) {
            Loggy.verbose("UploadSummaryViewHolder", "onImageLoadFinished, view is measured");
            reportImageSize();
        } else {
            Loggy.verbose("UploadSummaryViewHolder", "onImageLoadFinished, view is NOT yet measured, postpone");
            image.setLayoutListener(new ImageViewWithLayout.LayoutListener() {
                @Override
                public void onLayoutComplete() {
                    onLayoutReady(GalleryTileViewHolder.this);
                }
            });
        }
    }

    /**
     * isAlt takes precedence. With isAlt and isBorder both true, relative is primaryRatio; with
     * only isBorder it is secondaryRatio; otherwise 0. End guides get the value as a percent of
     * width and start guides as a percent of height. Each guide is null-checked because
     * findViewById returns null when the layout lacks that id. Calling setLayoutParams again makes
     * the new percent take effect.
     */
    public final void applyGuides(boolean isAlt, boolean isBorder) {
        float relative = 0;
        if (isAlt) {
            relative = primaryRatio;
        } else if (isBorder) {
            relative = secondaryRatio;
        }
        if (endGuideA != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) endGuideA.getLayoutParams();
            params.matchConstraintPercentWidth = relative;
            endGuideA.setLayoutParams(params);
        }
        if (endGuideB != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) endGuideB.getLayoutParams();
            params.matchConstraintPercentWidth = relative;
            endGuideB.setLayoutParams(params);
        }
        if (startGuideA != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) startGuideA.getLayoutParams();
            params.matchConstraintPercentHeight = relative;
            startGuideA.setLayoutParams(params);
        }
        if (startGuideB != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) startGuideB.getLayoutParams();
            params.matchConstraintPercentHeight = relative;
            startGuideB.setLayoutParams(params);
        }
    }

    public void showBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            if (mode != GalleryMode.TILES) {
                overlayIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static entry point used by the deferred layout listener in awaitMeasureThenReport.
     */
    public static void onLayoutReady(GalleryTileViewHolder tileViewHolder) {
        tileViewHolder.reportImageSize();
    }
}
