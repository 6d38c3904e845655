/*
 * Feeds a RecyclerView of photo tiles whose data lives in the Listener. getItemCount,
 * getItemViewType and onBindViewHolder read listener.getFiles() on every call, and in TILES mode
 * one trailing cell of view type 2 follows the photos. onCreateViewHolder builds a
 * GalleryTileViewHolder for each photo and routes its callbacks back to the listener.
 * onBindViewHolder binds the file, its title and the click handlers. In TILES mode each photo also
 * gets a tile style: bindCropTile finds the TileType that matches the crop settings, and
 * bindTileType passes its three colors and designTileSize to the holder.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.tiles.TilesParameters;
import app.image.Size2;

import java.util.ArrayList;

import recycler.BaseRecyclerAdapter;
import recycler.BaseImageViewHolder;

public class GalleryAdapter2 extends BaseRecyclerAdapter<BaseImageViewHolder> {

    /**
     * Supplies the file list and receives clicks and size changes. It is used without a null check
     * in getItemCount, getItemViewType and binding, so it must be set before the adapter is
     * attached.
     */
    public Listener listener;

    public ImageLoaderFactory imageLoaderFactory;

    public GalleryMode mode;

    /**
     * Passed with each file's month index to DateUtility to build photo titles outside
     * ALBUM_IMAGES mode.
     */
    public int galleryId;

    /**
     * Candidate tile styles, searched in order by bindCropTile. Element 0 is the fallback for
     * tile-mode photos that have neither crop data nor a design-tiles source, so in TILES mode the
     * list must not be empty.
     */
    public ArrayList<TilesParameters.TileType> tileTypes;

    public float designTileSize;

    public float thumbHeight;

    public float thumbWidth;

    public Size2 layoutSpec;

    /**
     * Created lazily from the first parent and then reused. onBindViewHolder also takes its
     * Context from it, which works because a holder is always created before it is bound.
     */
    public LayoutInflater inflater;

    public GalleryAdapter2(ImageLoaderFactory imageLoaderFactory, GalleryMode mode, int galleryId, Size2 layout, float thumbWidth, float thumbHeight, float designTileSize, ArrayList<TilesParameters.TileType> tileTypes, Listener listener) {
        this.imageLoaderFactory = imageLoaderFactory;
        this.mode = mode;
        this.galleryId = galleryId;
        this.layoutSpec = layout;
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        this.designTileSize = designTileSize;
        this.tileTypes = tileTypes;
        this.listener = listener;
    }


    /**
     * Type 1 inflates the tile or photo layout according to mode and wraps it in a
     * GalleryTileViewHolder whose callbacks forward to the listener. Type 2 inflates the add cell
     * into a plain BaseImageViewHolder with no tile behavior.
     */
    @Override
    public BaseImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        View view = null;
        int tileLayoutId;

        if(viewType == 1) {
            tileLayoutId = mode == GalleryMode.TILES ? StyleIds.item_gallery_tile : StyleIds.item_gallery_photo;
            view = inflater.inflate(tileLayoutId, parent, false);

        } else if(viewType == 2) {
            view = inflater.inflate(StyleIds.item_gallery_add, parent, false);
            return new BaseImageViewHolder(view);
        }
        return new GalleryTileViewHolder(imageLoaderFactory, mode, layoutSpec, view, thumbWidth, thumbHeight, new GalleryTileViewHolder.GalleryTileListener() {

            @Override
            public void onTileSized(GalleryTileViewHolder holder, Size2 size) {
                listener.onTileChanged(holder, size);
            }

            @Override
            public void onTileRecycled(GalleryTileViewHolder holder) {
                listener.onPhotoClick(holder);
            }
        });
    }

    /**
     * Only type 1 positions are bound, because the add cell needs no data. The add cell is always
     * last, so position indexes listener.getFiles() directly: with 3 files in TILES mode,
     * positions 0 to 2 are photos and 3 is the add cell.
     */
    @Override
    public void onBindViewHolder(BaseImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        if (getItemViewType(position) == 1) {

            CropFileInfo fileInfo = listener.getFiles().get(position);

            String title;

            // Album images carry no title; every other mode titles each photo with its month name.
            if(mode == GalleryMode.ALBUM_IMAGES) {
                title = "";
            } else {
                title = new DateUtility().getMonthNameAt(inflater.getContext(), galleryId, fileInfo.getMonthIndex());
            }

            GalleryTileViewHolder photoHolder = ((GalleryTileViewHolder) holder);
            photoHolder.bind(fileInfo, title);

            // In tile mode, tapping the overlay selects and tapping the selection mark removes.
            // The ratio layout's listener is cleared so it does not also react.
            if(mode == GalleryMode.TILES) {
                photoHolder.getTileOverlay().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener == null) {
                            return;
                        }
                        listener.onSelectClick(photoHolder);
                    }
                });
                photoHolder.getSelectionMark().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener == null) {
                            return;
                        }
                        listener.onRemoveClick(photoHolder);
                    }
                });
                photoHolder.getRatioLayout().setOnClickListener(null);

                CropImageData cropImageData = fileInfo.getCropImageData();

                // Style priority is crop data first, then the design-tiles source with only the
                // size bound, and otherwise the first configured tile type.
                if(cropImageData != null) {
                    bindCropTile(photoHolder, cropImageData);
                } else if(fileInfo.getImageSource() == ImageSource.DESIGN_TILES) {
                    photoHolder.bindTileStyle("", "", "", designTileSize);
                } else {
                    bindTileType(photoHolder, tileTypes.get(0));
                }
            } else {
                // Outside tile mode, the whole ratio layout is the select target.
                photoHolder.getRatioLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onSelectClick(photoHolder);
                    }
                });
            }
        }
    }

    /**
     * Picks the first TileType in list order whose frame color, black-and-white flag and
     * passepartout flag all equal the crop settings. Filter 1 counts as black-and-white, border
     * type 1 as passepartout, and a null frame color id is compared as the empty string. Example:
     * filter 1, border 0 and frame id X pick the first type with frame color X, black-and-white on
     * and passepartout off. If nothing matches, no style is bound and an error is logged.
     */
    public final void bindCropTile(GalleryTileViewHolder photoHolder, CropImageData cropImageData) {
        int filter = cropImageData.getFilter();
        boolean filterChosen = filter == 1;
        boolean isPassepartoutBorder = cropImageData.getBorderType() == 1;
        String frontColor = cropImageData.getFrameColorId() != null ? cropImageData.getFrameColorId() : "";
        TilesParameters.TileType foundType = null;
        for(TilesParameters.TileType tileType : tileTypes) {
            if(!tileType.getFrameColor().equals(frontColor)) {
                continue;
            }
            if(tileType.isBlackAndWhiteFilter() != filterChosen) {
                continue;
            }
            if(tileType.isPassepartoutBorder() != isPassepartoutBorder) {
                continue;
            }

            foundType = tileType;
            break;

        }

        if (foundType != null) {
            bindTileType(photoHolder, foundType);
        } else {
            Loggy.error("UploadSummaryAdapter", "no tile type found");
        }
    }

    /**
     * Hands the type's front, right-side and bottom-side colors to the holder, together with the
     * shared designTileSize.
     */
    public final void bindTileType(GalleryTileViewHolder photoHolder, TilesParameters.TileType tileType) {
       photoHolder.bindTileStyle(tileType.getFrontColor(), tileType.getRightSideColor(), tileType.getBottomSideColor(), designTileSize);
    }

    /**
     * Adds one item in TILES mode for the trailing add cell, so 3 files give 4 items there and 3
     * items in other modes.
     */
    @Override
    public int getItemCount() {
        int photoCount = listener.getFiles().size();
        int count = 0;
        if(mode == GalleryMode.TILES) {
            count += 1;
        }
        return photoCount+count;
    }

    // 1 = photo tile, 2 = trailing "add" cell shown only in TILES mode
    @Override
    public int getItemViewType(int position) {
        if(mode == GalleryMode.TILES) {
            if(position == listener.getFiles().size()) {
                return 2;
            }
        }
        return 1;
    }

    public interface Listener {
        ArrayList<CropFileInfo> getFiles();
        void onPhotoClick(GalleryTileViewHolder tile);
        void onTileChanged(GalleryTileViewHolder tile, Size2 size);
        void onRemoveClick(GalleryTileViewHolder tile);
        void onSelectClick(GalleryTileViewHolder tileViewHolder);
    }
}
