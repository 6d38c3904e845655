/*
 * Binds one image tile of a bottom-sheet stack in a recycler list. bind cancels any pending load,
 * records the item, shows a placeholder, starts an asynchronous thumbnail load and applies the
 * selection state. Only one load handle is kept, and it is cancelled on rebind and on recycle.
 * selectState drives the badges, margins and dimming through applyState. A long press starts a
 * drag carrying a DragStackImageState and hides the drag view until the next bind.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.protocol.groupa.image.LupaImageLoaderSize;

import app.image.BitmapProcessor;

import image.ImageLoader;
import image.ImageLoaderManager;

import recycler.BaseImageViewHolder;

public class BottomSheetStackViewHolder extends BaseImageViewHolder implements View.OnLongClickListener {
    public ImageView imageView;
    public TextView titleView;
    public View selectedBadge, unselectedBadge;
    public ImageLoader imageLoad;
    public DragView dragView;
    public DropView dropView;
    public FlipImageInfo flipInfo;
    /**
     * Must be non-null before applyState runs, because a switch on a null enum throws
     * NullPointerException.
     */
    public SelectItemState selectState;

    public enum SelectItemState {
        None, Selected, UnSelected, Locked
    }

    public BottomSheetStackViewHolder(@NonNull View itemView, DropView dropView) {
        super(itemView);

        titleView     = itemView.findViewById(LupaGroupResourceIds.bottom_sheet_stack_title);
        imageView     = itemView.findViewById(LupaGroupResourceIds.bottom_sheet_stack_image);
        selectedBadge = itemView.findViewById(LupaGroupResourceIds.bottom_sheet_stack_selected);
        unselectedBadge  = itemView.findViewById(LupaGroupResourceIds.bottom_sheet_stack_unselected);

        dragView = itemView.findViewById(LupaGroupResourceIds.bottom_sheet_stack_drag);
        this.dropView = dropView;
    }

    @Override
    public void onRecycled() {
        super.onRecycled();
        cancelImageLoad();
    }

    public void bind(FlipImageInfo imageInfo, String sortTitle, String projectPath, SelectItemState state, ImageLoaderManager managerOfImages) {

        // Cancelling first stops a late callback for the previous item from putting its bitmap on
        // this recycled tile.
        cancelImageLoad();

        flipInfo = imageInfo;
        itemView.setTag(imageInfo.getId());
        // Selected and UnSelected mean selection mode, where a long press must not start a drag.
        // None and Locked keep the listener.
        if(state == SelectItemState.Selected || state == SelectItemState.UnSelected) {
            itemView.setOnLongClickListener( null );
        } else {
            itemView.setOnLongClickListener( this );
        }

        dragView.setDragId(imageInfo.getId());

        selectState = state;
        applyState();

        // sortTitle must not be null. An empty title uses GONE so the title takes no space.
        if(sortTitle.length() > 0) {
            titleView.setText(sortTitle);
            titleView.setVisibility(View.VISIBLE);
        }
        else
            titleView.setVisibility(View.GONE);

        // Initial drawable before the image loads
        imageView.setImageResource(DrawableIds.bottom_sheet_stack_placeholder);
        String source = imageInfo.getSource();
        // Only a trailing ".jpg" is stripped, so "abc.jpg" is loaded as "abc" while other
        // extensions are passed as they are.
        if(source.endsWith(".jpg"))
            source = source.substring(0, source.length() - 4);
        loadImage(projectPath, source, managerOfImages);

        // Shows the drag view again, since onLongClick hides it once a drag starts.
        dragView.setVisibility(View.VISIBLE);
    }

    public void cancelImageLoad() {

        if (imageLoad != null) {
            imageLoad.cancel();
            imageLoad = null;
        }
    }

    public final void applyState() {
        switch (selectState) {
            case None -> {
                setDimmed(false);
                setBadgeVisibility(false, false);
            }
            case Selected -> {
                setBadgeVisibility(true, true);
                setDimmed(false);
            }
            case UnSelected -> {
                setBadgeVisibility(true, false);
                setDimmed(false);
            }
            case Locked -> {
                setDimmed(true);
                setBadgeVisibility(false, false);
            }
        }
    }

    public boolean isSelected() {
        return selectState == SelectItemState.Selected;
    }

    /**
     * The callback clears the handle, so a later cancelImageLoad does nothing. A null bitmap
     * leaves the placeholder in place.
     */
    public void loadImage(
            String projectPath, String uuidW, ImageLoaderManager managerOfImages) {

        imageLoad = managerOfImages.loadImage(projectPath, uuidW,
                LupaImageLoaderSize.MEDIUM, new BitmapProcessor() {
            @Override
            public void accept(Bitmap bitmap) {
                imageLoad = null;
                if (bitmap != null) {
                    BottomSheetStackViewHolder.this.imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * This only flips between Selected and UnSelected, and leaves None and Locked unchanged. It
     * does not call applyState, so the caller must refresh the visuals.
     */
    public void updateSelection(boolean isSelected) {
        if( selectState != SelectItemState.Selected && selectState != SelectItemState.UnSelected) {
            return;
        }

        if(isSelected)
            selectState = SelectItemState.Selected;
        else
            selectState = SelectItemState.UnSelected;
    }

    /**
     * Only the selected state insets the image. Every other case resets the margin to 0, so a
     * recycled tile does not keep the inset. The image's layout params must be MarginLayoutParams,
     * or the cast throws.
     */
    public void setBadgeVisibility(boolean showMargin, boolean selectedState) {
        int margin = 0;
        if (showMargin) {
            if (selectedState) {
                margin = itemView.getResources().getDimensionPixelSize(DimenIds.bottom_sheet_stack_selected_margin);
                selectedBadge.setVisibility(View.VISIBLE);
                unselectedBadge.setVisibility(View.INVISIBLE);
            } else {
                selectedBadge.setVisibility(View.INVISIBLE);
                unselectedBadge.setVisibility(View.VISIBLE);
            }
        } else {
            selectedBadge.setVisibility(View.INVISIBLE);
            unselectedBadge.setVisibility(View.INVISIBLE);
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
    }

    private void setDimmed(boolean disabled) {
        if (disabled) {
            imageView.setAlpha(0.3f);
            itemView.setEnabled(false);
        } else {
            imageView.setAlpha(1.f);
            itemView.setEnabled(true);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The drag state gets the drag and drop views and the editorDragBase setting, and travels
        // as the drag's local state for the drop side to read.
        DragStackImageState dragItem = new DragStackImageState(v.getContext(), dragView, dropView, false,
                ((LupaApplication) (v.getContext().getApplicationContext())).getSettings().editorDragBase.getValue());
        dragItem.setDraggedImage(flipInfo);
        String idAsTitle = dragView.getDragId();
        ClipData.Item item = new ClipData.Item(idAsTitle);
        // Built but not passed to the drag
        ClipData dragData = new ClipData(idAsTitle, new String[0], item);

        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(v);

        // If the drag fails to start, the press is still consumed and the drag view stays visible.
        if( !v.startDragAndDrop(null, myShadow, dragItem, 0)) {
            Loggy.error("BottomSheetStackViewHolder", "onLongPress: startDragAndDrop failed");
            return true;
        }

        dragView.setVisibility(View.INVISIBLE);
        return true;
    }
}
