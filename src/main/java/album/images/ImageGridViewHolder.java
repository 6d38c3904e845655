/*
 * Binds one image into a grid cell: an optional caption, a dimmed and disabled state, a selection
 * overlay and checkbox, and a thumbnail loaded over a placeholder. bind cancels any earlier
 * thumbnail load before the cell is reused, and onRecycled does the same, so a late bitmap cannot
 * appear in the wrong cell. The selected field mirrors what is drawn, and isSelected reports it to
 * the fragment.
 */
package album.images;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.album.Image;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;

import image.ImageLoader;
import image.ImageLoaderManager;

import app.image.BitmapProcessor;

import recycler.BaseImageViewHolder;

public class ImageGridViewHolder extends BaseImageViewHolder {
    public TextView nameView;
    public ImageView thumbnailView;
    public View selectedOverlay;
    public View checkMark;
    public ImageLoader imageRequest;
    /**
     * True in delete modes; the checkbox's visibility is changed only when this is set.
     */
    public boolean checkboxEnabled;
    public boolean selected;

    public ImageGridViewHolder(View itemView, boolean checkboxEnabled) {
        super(itemView);
        this.checkboxEnabled = checkboxEnabled;
        nameView = itemView.findViewById(R.id.image_grid_name);
        thumbnailView = itemView.findViewById(R.id.image_grid_thumbnail);
        selectedOverlay = itemView.findViewById(R.id.image_grid_image_selected_overlay);
        checkMark = itemView.findViewById(R.id.image_grid_select_checkbox);
    }

    @Override
    public void onRecycled() {
        super.onRecycled();
        cancelRequest();
    }

    public void bind(Image image, String eventToken, boolean selected, boolean dimmed,
                     boolean hideName, ImageLoaderManager imageManager) {
        cancelRequest();
        itemView.setTag(image);
        String name = image.getImageText();
        // The caption shows only when its text is non-empty and hideName is false.
        if (name.length() > 0 && !hideName) {
            nameView.setText(name);
            nameView.setVisibility(View.VISIBLE);
        } else {
            nameView.setVisibility(View.GONE);
        }
        setDimmed(dimmed);
        this.selected = selected;
        setSelected(selected);
        // The placeholder is reset so the previous image does not show while the new thumbnail
        // loads.
        thumbnailView.setImageResource(R.drawable.image_grid_placeholder);
        loadThumbnail(eventToken, image.getImageId(), imageManager);
    }

    public final void setDimmed(boolean dimmed) {
        View v = thumbnailView;
        if (dimmed) {
            // Dimmed cells are drawn at 30% opacity and disabled.
            v.setAlpha(0.3f);
            itemView.setEnabled(false);
        } else {
            v.setAlpha(1.0f);
            itemView.setEnabled(true);
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        int margin = 0;
        if (selected) {
            // Selected thumbnails are inset on all four sides by the selected-margin dimension;
            // unselected ones get margin 0.
            margin = itemView.getResources().getDimensionPixelSize(R.dimen.image_grid_selected_margin);
            selectedOverlay.setVisibility(View.VISIBLE);
            // In checkbox mode the checkbox shows only on unselected cells, and the overlay shows
            // only on selected ones.
            if (checkboxEnabled) {
                checkMark.setVisibility(View.GONE);
            }
        } else {
            selectedOverlay.setVisibility(View.INVISIBLE);
            if (checkboxEnabled) {
                checkMark.setVisibility(View.VISIBLE);
            }
        }
        ViewGroup.MarginLayoutParams layoutp = (ViewGroup.MarginLayoutParams) thumbnailView.getLayoutParams();
        layoutp.setMargins(margin, margin, margin, margin);
        thumbnailView.setLayoutParams(layoutp);
    }

    public boolean isSelected() {
        return selected;
    }

    public void cancelRequest() {
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }
    }

    public void loadThumbnail(String eventToken, String imageId, ImageLoaderManager imageManager) {
        imageRequest = imageManager.loadImage(eventToken, imageId, LupaImageLoaderSize.MEDIUM, new BitmapProcessor() {
            @Override
            public void accept(Bitmap bitmap) {
                // The callback clears the stored handle through cancelRequest, and a null bitmap
                // leaves the placeholder in place.
                cancelRequest();
                if (bitmap != null) {
                    thumbnailView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
