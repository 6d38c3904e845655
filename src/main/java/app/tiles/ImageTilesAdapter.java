/*
 * Shows one category's images as a row of selectable tiles, loading each bitmap asynchronously
 * from a URL built by the protocol and setting it on the main thread. The adapter keeps no
 * selection state of its own. It asks the listener whether a path starts checked and whether
 * another pick is allowed, and it reports each toggle with its category index and path. Each
 * holder remembers the path it currently shows, so outside code can find the tiles for a given
 * path.
 */
package app.tiles;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.DimenRes;
import il.co.eltevik.lupagroupa.IdRes;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

import recycler.SelectableAdapter;
import recycler.BaseImageViewHolder;
import scheduling.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

public class ImageTilesAdapter extends SelectableAdapter<ImageTilesAdapter.ImageViewHolder> {

    /**
     * All selection decisions go through these callbacks, so the limit and the checked set live
     * with whoever implements them.
     */
    public interface ImageListener {
        boolean isItemChecked(String path);
        boolean canSelectMore();
        void onItemToggled(int categoryIndex, String path);
    }

    private LupaGroupaProtocol protocol;
    private ImageLoaderFactory imageLoaderFactory;
    /**
     * Passed back unchanged in every toggle so the receiver knows which category row the tile
     * belongs to.
     */
    private int categoryIndex;
    private ArrayList<String> imagePaths;

    private ImageListener listener;

    public ImageTilesAdapter(LupaGroupaProtocol protocol, ImageLoaderFactory imageLoaderFactory, int category,
                      ArrayList<String> images, ImageListener listener) {
        this.protocol = protocol;
        this.imageLoaderFactory = imageLoaderFactory;
        this.categoryIndex = category;
        this.imagePaths = images;
        this.listener = listener;

        // Inherited flag, set in the constructor so every instance starts with selection turned
        // on.
        selectionEnabled = true;
    }

    @Override
    public boolean isSelectable(ImageViewHolder viewHolder) {
        // The answer comes wholly from the listener, so once it reports the limit is reached this
        // holder cannot be selected.
        return listener.canSelectMore();
    }

    @Override
    public boolean bindItem(ImageViewHolder holder, int position) {
        String image = imagePaths.get(position);
        holder.bindImage(protocol, imageLoaderFactory, image);
        // The returned flag is the checked state for this path, read from the listener at bind
        // time rather than from anything cached here.
        return listener.isItemChecked(image);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_tiles_image, parent, false);
        return new ImageViewHolder(root);
    }

    @Override
    public void onSelectionChanged(ImageTilesAdapter.ImageViewHolder holder, boolean selected) {
        super.onSelectionChanged(holder, selected);
        // Reports the path bound last to this holder, via getSourceKey, after the base class has
        // handled the change.
        listener.onItemToggled(categoryIndex, holder.getSourceKey());
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    public static class ImageViewHolder extends BaseImageViewHolder {
        /**
         * Non-null only while a load is in flight; both callbacks and clearImage reset it.
         */
        private Disposable imageSubscription;
        private ImageView imageView;
        private ViewGroup frameView;
        private View selectionOverlay;

        private String sourceKey;

        public ImageViewHolder(View itemView) {
            super(itemView);

            frameView = itemView.findViewById(IdRes.rll_image_frame);
            imageView = itemView.findViewById(IdRes.img_tiles_image);
            selectionOverlay = itemView.findViewById(IdRes.vw_selection_overlay);
        }

        /** {@inheritDoc} */
        @Override
        public void onRecycled() {
            super.onRecycled();
            // Cancels any load still running so a late bitmap is not set on a holder that has been
            // recycled.
            clearImage();
        }

        @Override
        public void setSelected(boolean value) {
            super.setSelected(value);

            int margin;
            // When selected, the frame is inset on all four sides by the dimension resource and
            // the overlay is shown; deselecting restores a zero margin.
            if (value) {
                margin = itemView.getResources().getDimensionPixelSize(DimenRes.selected_image_margin);
                selectionOverlay.setVisibility(View.VISIBLE);
            }
            else {
                margin = 0;
                selectionOverlay.setVisibility(View.INVISIBLE);
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)frameView.getLayoutParams();
            params.setMargins(margin, margin, margin, margin);
            // Setting the params again is what makes the changed margins take effect in layout.
            frameView.setLayoutParams(params);
        }

        public void bindImage(LupaGroupaProtocol protocol, ImageLoaderFactory imageLoaderFactory, String path) {
            // Dispose the previous request before starting a new one, or an older load could
            // finish later and overwrite this image; clearImage also nulls sourceKey, which is why
            // the path is assigned afterwards.
            clearImage();

            sourceKey = path;

            String imageUrl = protocol.getGalleryImageUrl(path);

            // Results are moved to the main thread because the ImageView may only be touched
            // there.
            imageSubscription = imageLoaderFactory.loadBitmap(imageUrl, ImageSource.DESIGN_TILES)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Consumer<Bitmap>() {
                                @Override
                                public void accept(Bitmap bitmap) throws Exception {
                                    // Nulled on completion so clearImage does not dispose a
                                    // finished subscription.
                                    imageSubscription = null;
                                    imageView.setImageBitmap(bitmap);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable error) throws Exception {
                                    imageSubscription = null;
                                    // A failure is only logged; the ImageView keeps whatever
                                    // bitmap it showed before.
                                    Loggy.errorThrowable("TilesGalleryViewHolder", "error while loading image", error);
                                }
                            }
                    );
        }

        public void clearImage() {
            // Between a clear and the next bind, getSourceKey returns null.
            sourceKey = null;
            if (imageSubscription != null) {
                imageSubscription.dispose();
                imageSubscription = null;
            }
        }

        public String getSourceKey() {
            return sourceKey;
        }
    }
}
