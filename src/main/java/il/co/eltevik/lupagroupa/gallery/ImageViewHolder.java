/*
 * Holds one gallery image cell and keeps its views in step with a few flags: loaded, selected,
 * unavailable, and the error text. bind resets the cell, stores the image and shows a placeholder.
 * Subclasses such as LoadingImageViewHolder fetch the thumbnail and call onThumbnailLoaded, which
 * applies the bitmap, marks videos and images that fail the constraints, and then reapplies the
 * selection state. reset runs from the constructor, from bind and on recycle. It first calls
 * cancelLoad, an empty hook here that a subclass overrides to stop its pending load.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ViewIds;

import recycler.BaseImageViewHolder;

public class ImageViewHolder extends BaseImageViewHolder {
    public final View selectionFrame;
    public final ImageView thumbnail;
    public final View videoIcon;
    public final TextView videoLabel;
    public final View pendingIcon;
    public final TextView warningLabel;
    public GalleryImage image;
    public final GalleryUtils.Constraints constraints;
    public boolean loaded;
    public boolean selected;
    public boolean unavailable;
    public final TextView errorLabel;
    /**
     * Text shown on the error label while the cell is selected; onThumbnailLoaded passes it back
     * into setSelected.
     */
    public String errorText;

    public ImageViewHolder(GalleryUtils.Constraints constraints1, View itemView) {
        super(itemView);
        this.constraints = constraints1;
        this.thumbnail = itemView.findViewById(ViewIds.imageThumbnail);
        this.selectionFrame = itemView.findViewById(ViewIds.imageSelectionFrame);
        this.pendingIcon = itemView.findViewById(ViewIds.imagePendingIcon);
        this.videoIcon = itemView.findViewById(ViewIds.imageVideoIcon);
        this.warningLabel = itemView.findViewById(ViewIds.imageWarningLabel);
        this.videoLabel = itemView.findViewById(ViewIds.imageVideoLabel);
        this.errorLabel = itemView.findViewById(ViewIds.imageErrorLabel);
        reset();
    }

    @Override
    public void onRecycled() {
        super.onRecycled();
        reset();
    }

    public Context getContext() {
        return this.thumbnail.getContext().getApplicationContext();
    }

    public GalleryImage getImage() {
        return this.image;
    }

    /**
     * Computed on every call by the shared constraints from the image bound at that moment.
     */
    public GalleryUtils.Constraints.Status getStatus() {
        return this.constraints.check(this.image);
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void cancelLoad() {

    }

    public final void reset() {
        this.cancelLoad();
        this.errorText = null;
        this.image = null;
        this.loaded = false;
        this.selected = false;
        unavailable = false;
        // Clearing the drawable, the alpha and the selection margins undoes whatever
        // onThumbnailLoaded and setSelectionVisible set for a previous image.
        this.thumbnail.setImageDrawable(null);
        this.thumbnail.setAlpha(1.0f);
        this.setSelectionVisible(false);
        this.pendingIcon.setVisibility(View.INVISIBLE);
        this.videoIcon.setVisibility(View.INVISIBLE);
        this.warningLabel.setVisibility(View.INVISIBLE);
        this.videoLabel.setVisibility(View.INVISIBLE);
        this.errorLabel.setVisibility(View.INVISIBLE);
    }

    public final void setSelectionVisible(boolean visible) {
        // Margins are zero when not selected; when selected, the thumbnail is inset by the
        // selectionMargin dimension on all four sides.
        int space = 0;
        if(visible) {
            space = this.itemView.getResources().getDimensionPixelSize(DimenIds.selectionMargin);
            this.selectionFrame.setVisibility(View.VISIBLE);
        } else {
            this.selectionFrame.setVisibility(View.INVISIBLE);
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)this.thumbnail.getLayoutParams();
        params.setMargins(space, space, space, space);
        this.thumbnail.setLayoutParams(params);
    }

    public void setSelected(boolean b, String text) {
        this.selected = b;
        this.setSelectionVisible(b);
        if(this.selected) {
            this.pendingIcon.setVisibility(View.INVISIBLE);
            // A selected cell shows the error label unless its status is OK and there is no text;
            // an OK image with details text still shows the label.
            if(this.getStatus() == GalleryUtils.Constraints.Status.OK && text == null) {
                this.errorLabel.setVisibility(View.INVISIBLE);
                return;
            } else {
                this.errorLabel.setVisibility(View.VISIBLE);
                // When the text is null the label keeps its earlier text.
                if(text != null) {
                    //text is optional
                    errorText = text;
                    errorLabel.setText(text);
                }
                return;
            }
        } else {
            errorLabel.setVisibility(View.INVISIBLE);
            // A deselected cell shows the pending icon only when it is unavailable; every other
            // path ends with the icon hidden.
            if(unavailable) {
                pendingIcon.setVisibility(View.VISIBLE);
                return;
            }
        }
        this.pendingIcon.setVisibility(View.INVISIBLE);
    }

    public void onThumbnailLoaded(Bitmap bitmap, float rotation) {
        this.loaded = true;
        this.thumbnail.setRotation(rotation);
        this.thumbnail.setImageBitmap(bitmap);

        //setup warning label
        GalleryUtils.Constraints.Status status = this.getStatus();
        // A video shows its label and icon without dimming; any other status that is not
        // acceptable dims the thumbnail to half alpha and shows the warning label.
        if(status == GalleryUtils.Constraints.Status.VIDEO) {
            this.videoLabel.setVisibility(View.VISIBLE);
            this.videoIcon.setVisibility(View.VISIBLE);
        } else {
            if(!status.isAcceptable()) {
                //mark as warning
                this.thumbnail.setAlpha(0.5f);
                this.thumbnail.invalidate();
                this.warningLabel.setVisibility(View.VISIBLE);
            }
        }
        // Reapplies the stored selection flag and text, which bind itself never does, so the frame
        // and labels first appear here.
        this.setSelected(this.selected, this.errorText);
    }

    public void bind(GalleryImage image, boolean selected, boolean forceDeselected, String warningMessage) {
        reset();
        this.image = image;
        this.selected = selected;
        this.unavailable = forceDeselected;
        // forceDeselected becomes the unavailable flag and also disables the whole item view.
        this.itemView.setEnabled(!forceDeselected);
        this.errorText = warningMessage;
        this.thumbnail.setImageResource(DrawableIds.thumbnailPlaceholder);
        this.thumbnail.setRotation(0.0f);
    }

}
