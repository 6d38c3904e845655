/*
 * Drives a side panel that shows a stack's images as thumbnails in a one- or two-column grid, lets
 * the user mark images for removal, and shows upload progress. restoreState must run first,
 * because it wires every control and installs the grid adapter that the other methods later fetch
 * from the view tree. onSelectionChanged is the central refresh that recomputes counts, progress,
 * selection mode and sizes; setEnabledState expands or collapses the panel and then calls it. The
 * marked ids live in the inherited removeList, which depends on toolbarVisible: leaving selection
 * mode empties it, and the confirm-delete listener hands it to the callbacks.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.view.IndeterminateProgressView;

import java.util.ArrayList;

public class ImageStackPanel extends StackEditState implements ImageStackAdapter.SelectionListener {

    /**
     * True while the panel is expanded. Only setEnabledState writes it, and onSelectionChanged
     * then widens the panel by the thumbnail columns.
     */
    public boolean expanded = false;

    public ImageStackPanel(BaseFragment owner, StackEditCallbacks listener, boolean interactive) {
        super(owner, listener, interactive);
    }

    // Thumbnail side is a quarter of the screen's shorter dimension
    private int computeThumbnailSize() {
        // Example: a 1080 by 2340 display gives 1080 / 4 = 270 pixels per thumbnail, and integer
        // division drops any remainder.
        DisplayMetrics dm = new DisplayMetrics();
        owner.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int minSize = Math.min(dm.heightPixels, dm.widthPixels);
        return minSize / 4;
    }

    // Clears the selection and refreshes the stack views
    public void reload() {
        // Does nothing when the fragment has no view. It relies on restoreState having installed
        // the adapter, which is cast and used directly.
        View root = owner.getView();
        if (root != null) {
            // Clearing comes first so that onSelectionChanged and updateCounter see an empty
            // selection and hide the remove and reload buttons. The final notify redraws every
            // thumbnail without its mark.
            removeList.clear();
            updateSelectionMode();
            onSelectionChanged(false);
            updateCounter();
            RecyclerView imageListView = (RecyclerView) root.findViewById(LupaGroupResourceIds.stackImageList);
            ImageStackAdapter adapter = (ImageStackAdapter) imageListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the toolbar buttons by removeList size and expects the fragment's view to exist.
     * With 3 marked images, the counter shows the plural string resolved for quantity 3, with 3
     * also passed as the format argument.
     */
    private void updateCounter() {
        View root = owner.getView();
        View reloadButton = root.findViewById(LupaGroupResourceIds.stackUpdateReload);
        View removeButton = root.findViewById(LupaGroupResourceIds.stackUpdateRemove);
        View selectAllButton = root.findViewById(LupaGroupResourceIds.stackUpdateSelectAll);
        TextView counter = (TextView) root.findViewById(LupaGroupResourceIds.stackUpdateCounter);
        int size = removeList.size();
        // With nothing marked, only select-all is offered. The counter becomes INVISIBLE rather
        // than GONE, so it keeps its space in the layout.
        if (size == 0) {
            reloadButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            counter.setVisibility(View.INVISIBLE);
            selectAllButton.setVisibility(View.VISIBLE);
        } else {
            reloadButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.VISIBLE);
            selectAllButton.setVisibility(View.GONE);
            counter.setVisibility(View.VISIBLE);
            String text = owner.getResources().getQuantityString(StringIds.update_selected_x_images , size, size);
            counter.setText(text);
        }
    }

    /**
     * Syncs the adapter with toolbarVisible and acts only when the two differ, so repeated calls
     * do not redraw the grid.
     */
    private void updateSelectionMode() {
        View root = owner.getView();
        if (root != null) {
            RecyclerView imageListView = (RecyclerView) root.findViewById(LupaGroupResourceIds.stackImageList);

            ImageStackAdapter adapter = (ImageStackAdapter) imageListView.getAdapter();
            if (adapter != null && toolbarVisible != adapter.isSelectionMode()) {
                adapter.setSelectionMode(toolbarVisible);
                adapter.notifyDataSetChanged();

                ViewGroup leftToolbar = (ViewGroup) root.findViewById(LupaGroupResourceIds.stackUpdateLeftToolbar);
                ImageView selectMode = (ImageView) root.findViewById(LupaGroupResourceIds.stackUpdateSelectMode);
                if (toolbarVisible) {
                    selectMode.setImageResource(DrawableIds.ic_select_mode_on);
                    leftToolbar.setVisibility(View.VISIBLE);
                    // Entering selection mode refreshes the counter so the toolbar matches the
                    // current removeList.
                    updateCounter();
                } else {
                    selectMode.setImageResource(DrawableIds.ic_select_mode_off);
                    // Leaving selection mode drops every mark. The counter is not refreshed
                    // because the left toolbar holding it is being hidden.
                    removeList.clear();
                    leftToolbar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the upload totals for the fragment's event from the protocol and shows them in one of
     * two progress panels. Panel 2 is the one shown first, and the click handlers set in
     * restoreState swap between the two.
     */
    private void updateProgressViews() {
        View root = owner.getView();
        if (root == null) {
            return;
        }
        View progressPanel1 = root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel1);
        View progressPanel2 = root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel2);
        IndeterminateProgressView small1 = (IndeterminateProgressView) root.findViewById(LupaGroupResourceIds.stackUpgradeProgress1);
        IndeterminateProgressView small2 = (IndeterminateProgressView) root.findViewById(LupaGroupResourceIds.stackUpgradeProgress2);

        String eventToken = owner.getEventToken();

        LupaGroupaProtocol protocol = owner.getApp().getProtocol();
        int total = protocol.getUploadSize(eventToken);
        int remaining = protocol.getUploadCountFor(eventToken);

        // While uploading, one panel stays visible: panel 2 is shown if neither is visible, and
        // panel 1 is hidden if both are.
        if (remaining > 0) {
            if ((progressPanel1.getVisibility() != View.VISIBLE) && (progressPanel2.getVisibility() != View.VISIBLE)) {
                progressPanel2.setVisibility(View.VISIBLE);
            }
            if ((progressPanel1.getVisibility() == View.VISIBLE) && (progressPanel2.getVisibility() == View.VISIBLE)) {
                progressPanel1.setVisibility(View.GONE);
            }
            TextView mainText = (TextView) root.findViewById(LupaGroupResourceIds.stackUpgradeMainText);
            mainText.setText(String.valueOf(remaining));
            TextView subText = (TextView) root.findViewById(LupaGroupResourceIds.stackUpgradeDetails);
            Resources res = owner.getResources();
            // Example: with total 10 and remaining 3, the main text shows 3 and the details are
            // formatted with 7 and 10.
            String text = res.getString(StringIds2.lupa_upgrade_details, total - remaining, total);
            subText.setText(text);
            // Only the spinner inside the visible panel runs; the other one is stopped.
            if (progressPanel2.getVisibility() == View.VISIBLE) {
                small2.show();
            } else {
                small2.stop();
            }
            if (progressPanel1.getVisibility() == View.VISIBLE) {
                small1.show();
            } else {
                small1.stop();
            }
        } else {
            // With nothing left to upload, both panels are hidden and both spinners are stopped.
            progressPanel2.setVisibility(View.GONE);
            progressPanel1.setVisibility(View.GONE);
            small1.stop();
            small2.stop();
        }
    }

    /**
     * Marks every image whose id is not in the listener's remove list. Because it toggles, an
     * image that was already marked becomes unmarked. The counter refreshes on each toggle, and
     * the grid is redrawn once at the end.
     */
    private void selectAllPages() {
        View root = owner.getView();
        if (root != null) {
            ArrayList<FlipImageInfo> images = listener.getImages();
            // Ids already handed to the listener are treated as locked and skipped.
            ArrayList<Integer> lockedIds = listener.getRemoveList();
            for (FlipImageInfo imageInfo : images) {
                if (!lockedIds.contains(imageInfo.getUniqueId())) {
                    Integer id = imageInfo.getUniqueId();
                    toggleSelection(id);
                }
            }
            updateSelectionMode();

            RecyclerView imageListView = (RecyclerView) root.findViewById(LupaGroupResourceIds.stackImageList);
            ImageStackAdapter adapter = (ImageStackAdapter) imageListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Adds the id if it is absent and removes it otherwise, then updates the counter, so it
     * expects the fragment's view to exist.
     */
    private void toggleSelection(Integer imageId) {
        if (removeList.contains(imageId)) {
            removeList.remove(imageId);
        } else {
            removeList.add(imageId);
        }
        updateCounter();
    }

    /**
     * Returning true for every drag event keeps the panel receiving the rest of the drag,
     * including the exit event that collapses it.
     */
    private void setupDragListener(View root, View imageListView) {
        imageListView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                    // Collapse the panel when a drag leaves it
                    setEnabledState(false);
                }
                return true;
            }
        });
    }


    @Override
    public void onItemClick(BottomSheetStackViewHolder holder, Integer imageId) {
        // The holder's highlight and removeList are flipped separately, so they match after the
        // tap only if they matched before it.
        boolean selected = holder.isSelected();
        holder.updateSelection(!selected);

        toggleSelection(imageId);
    }

    @Override
    public boolean isSelected(Integer imageId) {
        // Lets the adapter draw each thumbnail's mark from removeList.
        return removeList.contains(imageId);
    }

    @Override
    public void onDetach() {
        // Detaching collapses the panel, which also leaves selection mode and clears the marks.
        setEnabledState(false);
    }

    @Override
    public void onSelectionChanged(boolean firstTime) {
        super.onSelectionChanged(firstTime);
        View root = owner.getView();
        if (root == null) {
            return;
        }

        if (listener == null) {
            return;
        }

        ArrayList<FlipImageInfo> images = listener.getImages();
        int size = images.size();

        Resources res = owner.getResources();
        TextView textView = (TextView)root.findViewById(LupaGroupResourceIds.stackImageListCount);
        textView.setText(res.getQuantityString(StringIds.stack_num_images , size, size));

        // Both updates run before the visibility checks below, which read the progress panels and
        // left toolbar that these calls set.
        updateProgressViews();
        updateSelectionMode();


        RecyclerView imageListView = (RecyclerView) root.findViewById(LupaGroupResourceIds.stackImageList);
        ImageStackAdapter adapter = (ImageStackAdapter) imageListView.getAdapter();
        ViewGroup imageListPanel = (ViewGroup) root.findViewById(LupaGroupResourceIds.stackPanel);
        ViewGroup leftToolbar = (ViewGroup) root.findViewById(LupaGroupResourceIds.stackUpdateLeftToolbar);
        LinearLayout imagePanel = (LinearLayout) root.findViewById(LupaGroupResourceIds.stackImagesPanel);

        // Start margin of the images panel: the toolbar height when there are images, plus the
        // left toolbar width while the toolbar shows.
        int margin =  0;
        if (size != 0) {
            margin +=  res.getDimensionPixelOffset(DimenIds.stack_toolbar_height);
        }

        int markerWidth = res.getDimensionPixelOffset(DimenIds.stack_update_left_toolbar_width);
        if (leftToolbar.getVisibility() == View.VISIBLE) {
            margin += markerWidth;
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imagePanel.getLayoutParams();
        layoutParams.setMarginStart(margin);
        imagePanel.setLayoutParams(layoutParams);

        GridLayoutManager lm = (GridLayoutManager) imageListView.getLayoutManager();
        int currentSpanCount = lm.getSpanCount();
        int spanCount = 1;
        // One column holds up to 4 images; from 5 images on there are two columns.
        if (size > 4) {
            spanCount = 2;
        }
        // The layout manager is replaced only when the column count changes, so an unchanged grid
        // keeps its manager.
        if (currentSpanCount != spanCount) {
            GridLayoutManager glm = new GridLayoutManager(owner.getContext(), spanCount);
            imageListView.setLayoutManager(glm);
        }
        int imageSize = computeThumbnailSize();

        // Width of the outer panel: the column padding, plus the bottom toolbar height when a
        // progress panel shows, plus the left toolbar width when it shows. It drops to zero when
        // there are no images.
        int paddingColumns = res.getDimensionPixelOffset(DimenIds.stack_panel_padding_columns);
        if ((root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel1).getVisibility() == View.VISIBLE) || (root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel2).getVisibility() == View.VISIBLE)) {
            paddingColumns += res.getDimensionPixelOffset(DimenIds.bottom_toolbar_height_m );
        }
        if (leftToolbar.getVisibility() == View.VISIBLE) {
            paddingColumns += markerWidth;
        }

        if (size == 0) {
            paddingColumns = 0;
        }

        int rscPadding = res.getDimensionPixelOffset(DimenIds.stack_panel_padding_rows);
        // Expanding adds the grid width and half the row padding. Example: 6 images with 270-pixel
        // thumbnails give 2 columns, so 540 plus half the row padding is added. An empty list
        // still gets 1 times 270 plus that half padding on top of its zero.
        if (expanded) {
            paddingColumns += spanCount * imageSize + rscPadding / 2;
        }
        imageListPanel.setLayoutParams(new LinearLayout.LayoutParams(paddingColumns, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) imageListView.getLayoutParams();
        llp.gravity = Gravity.TOP;

        // The grid is exactly as wide as its columns: 2 times 270 = 540 pixels in the example
        // above.
        llp.width = spanCount * imageSize;

        imageListView.setLayoutParams(llp);

        if (adapter != null) {
            adapter.updateImages(images);
            adapter.setLockedIds(listener.getRemoveList());
            // Only the first refresh after restoreState scrolls to the top; later refreshes keep
            // the scroll position.
            if (firstTime) {
                imageListView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void setEnabledState(boolean enabled) {
        this.expanded = enabled;
        View root = owner.getView();
        if (root != null) {

            ImageView expand = (ImageView) root.findViewById(LupaGroupResourceIds.stackExpand);
            ImageView selectMode = (ImageView) root.findViewById(LupaGroupResourceIds.stackUpdateSelectMode);
            if (enabled) {
                expand.setImageResource(DrawableIds.ic_stack_expanded);
                selectMode.setVisibility(interactive ? View.VISIBLE : View.GONE);
            } else {
                expand.setImageResource(DrawableIds.ic_stack_collapsed);
                selectMode.setVisibility(View.GONE);
                toolbarVisible = false;
                updateSelectionMode();
            }
            // The closing refresh needs the listener, so without one only the icons and selection
            // mode change.
            if (listener != null) {
                onSelectionChanged(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Flips the expanded state, the same change that a header tap makes.
        setEnabledState(!expanded);
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
    }

    @Override
    public void restoreState(View root, Bundle bundle) {
        super.restoreState(root, bundle);

        // When the alternate-text setting is enabled, the select-all label is replaced.
        if (owner.getApp().getSettings().alternateSelectAllText.resolveEnabled()) {
            TextView removeText = (TextView) root.findViewById(LupaGroupResourceIds.stackUpdateSelectAllText);
            removeText.setText(owner.getContext().getText(StringIds2.stack_select_all_alternate));
        }

        final View stackHeader = (ViewGroup) root.findViewById(LupaGroupResourceIds.stackHeader);
        stackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header tap refreshes with the current state, then toggles expansion, which
                // refreshes again.
                onSelectionChanged(false);
                setEnabledState(!expanded);
            }
        });
        final View selectMode = stackHeader.findViewById(LupaGroupResourceIds.stackUpdateSelectMode);
        selectMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles selection mode; turning it off clears the marks through
                // updateSelectionMode.
                toolbarVisible = !toolbarVisible;
                updateSelectionMode();
                onSelectionChanged(false);
            }
        });
        // Stays hidden until the panel is expanded, and is then shown only for an interactive
        // panel.
        selectMode.setVisibility(View.GONE);

        final View removeButton = root.findViewById(LupaGroupResourceIds.stackUpdateRemove);
        removeButton.setOnClickListener(new ConfirmDeleteClickListener(this));

        View selectAllButton = root.findViewById(LupaGroupResourceIds.stackUpdateSelectAll);
        selectAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectAllPages();
            }
        });

        // The reload button discards the current marks and redraws the grid.
        View cleanupButton = root.findViewById(LupaGroupResourceIds.stackUpdateReload);
        cleanupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reload();
            }
        });

        // Tapping the compact panel 2 swaps it for panel 1, and the hide button swaps back. Each
        // swap refreshes the layout, because the panel width depends on whether a progress panel
        // shows.
        root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (root != null) {
                    root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel1).setVisibility(View.VISIBLE);
                    root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel2).setVisibility(View.GONE);
                    onSelectionChanged(false);
                }
            }
        });

        root.findViewById(LupaGroupResourceIds.stackUpgradeStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the event's upload and refreshes the progress panels straight away.
                owner.getApp().getProtocol().cancelAlbumUpload(owner.getEventToken());
                updateProgressViews();
            }
        });

        root.findViewById(LupaGroupResourceIds.stackUpgradeHide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (root != null) {
                    root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel1).setVisibility(View.GONE);
                    root.findViewById(LupaGroupResourceIds.stackUpgradeProgressPanel2).setVisibility(View.VISIBLE);
                    onSelectionChanged(false);
                }
            }
        });

        final ViewGroup imageListPanel = (ViewGroup) root.findViewById(LupaGroupResourceIds.stackPanel);

        DropView dropView = (DropView) root.findViewById(LupaGroupResourceIds.stackDropView);
        dropView.setDropType(DropView.DropType.STACK);

        // Ids already in the listener's remove list go to the adapter as locked ids.
        final ArrayList<Integer> lockedIds = listener.getRemoveList();

        int size = listener.getImages().size();

        // Same column rule as in onSelectionChanged: two columns only for more than 4 images.
        int spanCount = 1;
        if (size > 4) {
            spanCount = 2;
        }

        int imageSize = computeThumbnailSize();

        int paddingColumns = owner.getResources().getDimensionPixelOffset(DimenIds.stack_panel_padding_columns);

        // This is only the starting size; the onSelectionChanged call below replaces these layout
        // params with width-based ones.
        imageListPanel.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, spanCount * imageSize + paddingColumns));

        ImageStackAdapter adapter = new ImageStackAdapter(owner.getEventToken(), imageSize, dropView, owner.getApp().getMediaSource(), lockedIds, this);

        RecyclerView imageList = (RecyclerView) root.findViewById(LupaGroupResourceIds.stackImageList);

        GridLayoutManager lm = new GridLayoutManager(owner.getContext(), spanCount, GridLayoutManager.VERTICAL, false);
        imageList.setLayoutManager(lm);

        imageList.setAdapter(adapter);

        // The drag listener goes on the outer panel, not on the grid itself.
        setupDragListener(root, imageListPanel);

        // Passing true makes this first refresh scroll the grid to the top.
        onSelectionChanged(true);
    }

}
