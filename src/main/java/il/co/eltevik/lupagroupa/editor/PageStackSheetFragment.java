/*
 * Drives the bottom sheet that shows the image stack as a four-column grid, lets the user select
 * images for removal, and shows album upload progress. restoreState must run first: it stores the
 * sheet root in sheetView, wires every button, and installs the grid adapter that later methods
 * fetch back from the RecyclerView. The selection lives in the inherited removeList.
 * toggleSelection, clearSelection and selectRemaining change it, updateButtons and updateEditMode
 * reflect it, and leaving edit mode empties it. setEnabledState expands or collapses the sheet,
 * then calls onSelectionChanged, which resizes the sheet and grid from the image count and pushes
 * images to the adapter.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.PluralIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.view.IndeterminateProgressView;

import java.util.ArrayList;

public class PageStackSheetFragment extends StackEditState implements ImageStackAdapter.SelectionListener {
    /**
     * Registered in onResume and removed in onPause. While the slide offset is above 0 the arrow
     * shows expanded and the edit button appears only for interactive sheets; at or below 0 both
     * revert.
     */
    public final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View view, int newState) {
        }

        @Override
        public void onSlide(@NonNull View view, float v) {
            ImageView handle = view.findViewById(ViewIds.stack_arrow);

            ImageView editTools = view.findViewById(ViewIds.stack_edit_button);
            if (v > 0) {
                handle.setImageResource(DrawableIds.sheet_arrow_expanded);
                editTools.setVisibility(interactive ? View.VISIBLE : View.GONE);
            } else {
                handle.setImageResource(DrawableIds.sheet_arrow_collapsed);
                editTools.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Root of the sheet, set in restoreState; every BottomSheetBehavior.from call reads it, so
     * those methods need restoreState to have run.
     */
    public View sheetView;

    public PageStackSheetFragment(@NonNull BaseFragment owner, StackEditCallbacks listener, boolean interactive) {
        super(owner, listener, interactive);
    }

    /**
     * These static helpers forward to instance methods so DeleteClickListener and the anonymous
     * handlers can reach them through the sheet.
     */
    public static void callClearSelection(PageStackSheetFragment instance) {
        instance.clearSelection();
    }

    public static void callUpdateEditMode(PageStackSheetFragment instance) {
        instance.updateEditMode();
    }

    public static void callUpdateProgress(PageStackSheetFragment instance) {
        instance.updateProgress();
    }

    public static boolean callIsSheetExpanded(PageStackSheetFragment instance) {
        return instance.isSheetExpanded();
    }

    public static void callSelectRemaining(PageStackSheetFragment instance) {
        instance.selectRemaining();
    }


    /**
     * One quarter of the shorter screen side, so four thumbnails span it; a 1080 by 2340 display
     * gives 270 pixels.
     */
    private int computeThumbSize() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = owner.getMainActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        return Math.min(dm.heightPixels, dm.widthPixels) / 4;
    }


    /**
     * Half-expanded counts as expanded, so callers treat any open state alike.
     */
    private boolean isSheetExpanded() {
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(sheetView);
        return behavior.getState() == BottomSheetBehavior.STATE_EXPANDED || behavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED;
    }

    /**
     * rootView only guards the call; the state is applied to sheetView's behavior.
     */
    private void setSheetState(View rootView, @SuppressWarnings("SameParameterValue") int state) {
        if (rootView != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(sheetView);
            behavior.setState(state);
        }
    }

    public final void setDropListener(View rootView, View view) {
        // Returning the expanded state for ACTION_DRAG_STARTED decides whether this view receives
        // the rest of that drag, so a collapsed sheet takes no drops.
        view.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent e) {
                boolean isExpanded = callIsSheetExpanded(PageStackSheetFragment.this);
                // Every action other than leaving the view only reports the state; leaving
                // collapses the sheet.
                if (e.getAction() != DragEvent.ACTION_DRAG_EXITED) return isExpanded;
                setEnabledState(false);
                return isExpanded;
            }
        });
    }

    public void setPeekHeight(int height) {
        View stackSheet = sheetView;
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(stackSheet);
        behavior.setPeekHeight(height);
    }

    /**
     * After showing or hiding the sheet, syncs the arrow and edit button with the current state
     * using the same rule as onSlide.
     */
    public void updateSheetVisibility(boolean visible) {
        View stackSheet = sheetView;
        if (visible) {
            stackSheet.setVisibility(View.VISIBLE);
        } else {
            stackSheet.setVisibility(View.GONE);
        }
        final ImageView editTools = stackSheet.findViewById(ViewIds.stack_edit_button);
        final ImageView dragHandle = stackSheet.findViewById(ViewIds.stack_arrow);
        if (isSheetExpanded()) {
            dragHandle.setImageResource(DrawableIds.sheet_arrow_expanded);
            editTools.setVisibility(interactive ? View.VISIBLE : View.GONE);
        } else {
            dragHandle.setImageResource(DrawableIds.sheet_arrow_collapsed);
            editTools.setVisibility(View.GONE);
        }
    }

    /**
     * The holder's look is flipped first, then removeList and the buttons follow through
     * toggleSelection.
     */
    @Override
    public void onItemClick(BottomSheetStackViewHolder holder, Integer uid) {
        holder.updateSelection(!holder.isSelected());
        toggleSelection(uid);
    }

    @Override
    public boolean isSelected(Integer uId) {
        return removeList.contains(uId);
    }

    /**
     * Detaching collapses the sheet, which also turns edit mode off through setEnabledState.
     */
    @Override
    public void onDetach() {
        setEnabledState(false);
    }

    /**
     * Recomputes the whole sheet after any change: labels, progress, edit mode, the grid's top
     * margin, the sheet and grid heights, and the adapter's images. It stops after the base call
     * when the owner has no view or there is no listener.
     */
    @Override
    public void onSelectionChanged(boolean playSound) {
        super.onSelectionChanged(playSound);

        View rootView = owner.getView();
        if (rootView == null) return;
        if (listener == null) return;

        ArrayList<FlipImageInfo> list = listener.getImages();
        int imageCount = list.size();
        Resources resources = owner.getResources();
        updateProgress();
        updateEditMode();

        TextView textView = rootView.findViewById(ViewIds.grid_label);
        if (imageCount == 0) {
            textView.setVisibility(View.GONE);
        } else {
            // The plural form is chosen from imageCount, which is also passed as the format
            // argument.
            String content = resources.getQuantityString(PluralIds.some_photos_in_stack, imageCount, imageCount);
            textView.setText(content);
            textView.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = rootView.findViewById(ViewIds.grid_grid);
        ImageStackAdapter adapter = (ImageStackAdapter) recyclerView.getAdapter();
        ViewGroup stackSheet = rootView.findViewById(ViewIds.stack_container);
        ViewGroup toolbarGroup = rootView.findViewById(ViewIds.stack_toolbar);
        LinearLayout gridGroup = rootView.findViewById(ViewIds.stack_grid_group);

        // The grid moves down by the toolbar height while the edit toolbar is visible.
        int top = resources.getDimensionPixelOffset(DimenIds.stack_grid_top);
        int topFix = resources.getDimensionPixelOffset(DimenIds.top_with_toolbar);
        if (toolbarGroup.getVisibility() == View.VISIBLE) {
            top += topFix;
        }
        FrameLayout.LayoutParams pp = (FrameLayout.LayoutParams) gridGroup.getLayoutParams();
        pp.setMargins(0, top, 0, 0);
        gridGroup.setLayoutParams(pp);

        int NUM_COLUMNS = 4;

        // Rows needed for four columns, rounded up; 10 images need ceil(2.5) = 3 rows.
        float fitRows = (int) Math.ceil(imageCount / (float) NUM_COLUMNS);
        // More than four rows are shown as three and a half
        float LARGER_RATIO = 4.0f;
        float FRACTION_BELOW = 0.5f;
        float MAX_ROWS = LARGER_RATIO - FRACTION_BELOW;
        // More than four rows are capped at 3.5, so half a row shows at the edge: 17 images need 5
        // rows and are shown as 3.5. Exactly 16 images keep all 4 rows.
        if (fitRows > LARGER_RATIO) {
            fitRows = MAX_ROWS;
        }
        int cellHeight = computeThumbSize();
        // The fixed part of the height starts from the peek height; grid rows are added when the
        // layout params are set below.
        int mainHeight = BottomSheetBehavior.from(sheetView).getPeekHeight();
        int height;

        if (imageCount != 0) {
            // This local sheetView is the minimized upload view and hides the field inside this
            // block.
            View sheetView = rootView.findViewById(ViewIds.upload_minimized);
            View progressView = rootView.findViewById(ViewIds.upload_progress);
            // Either upload panel being visible reserves progress_height.
            boolean progressVisible = progressView.getVisibility() == View.VISIBLE || sheetView.getVisibility() == View.VISIBLE;

            if (progressVisible) {
                mainHeight += resources.getDimensionPixelOffset(DimenIds.progress_height);
            }

            if (toolbarGroup.getVisibility() == View.VISIBLE) {
                mainHeight += topFix;
            }
            mainHeight += 2 * resources.getDimensionPixelOffset(DimenIds.stack_padding);
            height = mainHeight;
            View empty = rootView.findViewById(ViewIds.stack_empty);
            empty.setVisibility(View.GONE);
        } else {
            // With no images the empty placeholder is shown instead and adds its own height.
            int emptyHeight = resources.getDimensionPixelOffset(DimenIds.stack_empty_height);
            mainHeight += emptyHeight;
            height = mainHeight;
            View empty = rootView.findViewById(ViewIds.stack_empty);
            empty.setVisibility(View.VISIBLE);
        }

        // Sheet height is the fixed part plus the grid rows; with 270 pixel cells and 3 rows the
        // grid adds 810 pixels. The grid itself gets only the row height, anchored to the bottom.
        stackSheet.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (height + fitRows * cellHeight)));
        FrameLayout.LayoutParams gridLayout = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        gridLayout.gravity = Gravity.BOTTOM;
        gridLayout.height = (int) (fitRows * cellHeight);
        recyclerView.setLayoutParams(gridLayout);


        if (adapter != null) {
            adapter.updateImages(list);
            // Ids already in the listener's remove list go to the adapter as locked ids.
            adapter.setLockedIds(listener.getRemoveList());
            // Only a call with playSound true scrolls back to the first item.
            if (playSound) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * Registers the slide callback and starts collapsed; does nothing until restoreState has set
     * sheetView.
     */
    @Override
    public void onResume() {
        View rootView = sheetView;
        if (rootView == null) return;

        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(rootView);
        behavior.addBottomSheetCallback(sheetCallback);
        setEnabledState(false);


    }

    /**
     * Removes the callback added in onResume, so a paused sheet no longer updates its arrow and
     * edit button on slide.
     */
    @Override
    public void onPause() {
        super.onPause();
        View stackSheet = sheetView;
        if (stackSheet == null) return;
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(stackSheet);
        behavior.removeBottomSheetCallback(sheetCallback);
    }

    /**
     * true expands the sheet and false collapses it. Collapsing also turns edit mode off through
     * toolbarVisible and updateEditMode. Both paths then relayout through onSelectionChanged when
     * a listener exists.
     */
    @Override
    public void setEnabledState(boolean enableSet) {
        View rootView = owner.getView();
        if (rootView != null) {
            setSheetState(rootView, enableSet ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
            ImageView myImg = rootView.findViewById(ViewIds.stack_arrow);


            if (enableSet) {
                myImg.setImageResource(DrawableIds.sheet_arrow_expanded);
            } else {
                myImg.setImageResource(DrawableIds.sheet_arrow_collapsed);
                toolbarVisible = false;
                updateEditMode();
            }
            if (listener != null) {
                onSelectionChanged(false);
            }

        }
    }

    /**
     * Passes the opposite of the current state, so an open sheet collapses and a closed one
     * expands.
     */
    @Override
    public void onDestroy() {
        setEnabledState(!isSheetExpanded());
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);

    }

    /**
     * Attaches this state to a sheet root: it stores the root in sheetView, swaps the title when
     * the settings flag is on, wires the buttons and builds the grid. The listener must be
     * non-null here, since its remove list is read without a check. The sheet ends hidden through
     * updateSheetVisibility(false).
     */
    @Override
    public void restoreState(View rootView, Bundle bundle) {
        super.restoreState(rootView, bundle);

        sheetView = rootView;

        if (owner.getApp().getSettings().alternateStackTitle.resolveEnabled()) {
            TextView tvTitleEdit = rootView.findViewById(ViewIds.stack_title);
            tvTitleEdit.setText(owner.getContext().getText(StringIds2.stack_title_alternative));
        }
        ViewGroup handleGroup = rootView.findViewById(ViewIds.stack_handle);
        handleGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectionChanged(false);
                // hidden holds whether the sheet is currently expanded, so a tap collapses an open
                // sheet and expands a closed one; the relayout runs before the state change.
                boolean hidden = callIsSheetExpanded(PageStackSheetFragment.this);
                setEnabledState(!hidden);
            }
        });

        final View rightTools = rootView.findViewById(ViewIds.stack_edit_button);
        rightTools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips edit mode; updateEditMode applies it to the adapter and toolbar, and
                // onSelectionChanged resizes for the toolbar.
                toolbarVisible = !toolbarVisible;
                callUpdateEditMode(PageStackSheetFragment.this);
                onSelectionChanged(false);
            }
        });
        // Starts hidden; onSlide and updateSheetVisibility show it only when the sheet is open and
        // interactive.
        rightTools.setVisibility(View.GONE);

        View deleteButton = rootView.findViewById(ViewIds.stack_delete);
        deleteButton.setOnClickListener(new DeleteClickListener(this));

        View selectAll = rootView.findViewById(ViewIds.stack_select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSelectRemaining(PageStackSheetFragment.this);
            }
        });

        View clearSelection = rootView.findViewById(ViewIds.stack_clear_selection);
        clearSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callClearSelection(PageStackSheetFragment.this);
            }
        });

        View uploadCancel = rootView.findViewById(ViewIds.upload_minimized);
        // Tapping the minimized upload view opens the full progress panel, and the relayout picks
        // up the new heights.
        uploadCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view3) {
                if (rootView != null) {
                    View progressView = rootView.findViewById(ViewIds.upload_progress);
                    progressView.setVisibility(View.VISIBLE);
                    View sheetView = rootView.findViewById(ViewIds.upload_minimized);
                    sheetView.setVisibility(View.GONE);
                    onSelectionChanged(false);
                }
            }
        });

        View cancelButton = rootView.findViewById(ViewIds.upload_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels this event's upload, then refreshes both panels from the protocol's
                // counts.
                owner.getApp().getProtocol().cancelAlbumUpload(owner.getEventToken());
                callUpdateProgress(PageStackSheetFragment.this);
            }
        });

        View uploadHide = rootView.findViewById(ViewIds.upload_hide);
        // Swaps the full panel for the minimized one without touching the upload itself.
        uploadHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                if (rootView != null) {
                    View progressView = rootView.findViewById(ViewIds.upload_progress);
                    progressView.setVisibility(View.GONE);
                    View sheetView = rootView.findViewById(ViewIds.upload_minimized);
                    sheetView.setVisibility(View.VISIBLE);
                    onSelectionChanged(false);
                }
            }
        });

        ViewGroup dropViewHolder = rootView.findViewById(ViewIds.stack_container);
        DropView dropView = rootView.findViewById(ViewIds.stack_drop_view);
        dropView.setDropType(DropView.DropType.STACK);

        ArrayList<Integer> stackRemoveList = listener.getRemoveList();
        int imageSize = computeThumbSize();

        int GRIDS_PER_SCREEN = 4;
        int COLUMN_COUNT = 4;
        int IMAGE_GAP = owner.getResources().getDimensionPixelOffset(DimenIds.stack_image_gap);
        // Initial height is four thumbnail rows plus one gap; onSelectionChanged later replaces
        // these params on the same stack_container view.
        dropViewHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GRIDS_PER_SCREEN * imageSize + IMAGE_GAP));

        ImageStackAdapter adapter = new ImageStackAdapter(
                owner.getEventToken(),
                imageSize,
                dropView,
                owner.getApp().getImageLoaderManager(),
                stackRemoveList,
                this);
        RecyclerView recyclerView = rootView.findViewById(ViewIds.grid_grid);
        // Four columns match the quarter-screen thumbnail size from computeThumbSize.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(owner.getContext(), COLUMN_COUNT);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        // Drops on the stack container are taken only while the sheet is open, as setDropListener
        // decides.
        setDropListener(rootView, dropViewHolder);

        updateSheetVisibility(false);

    }

    /**
     * Empties the selection, then refreshes edit mode, layout, buttons and every grid cell. It
     * relies on the adapter installed by restoreState.
     */
    public final void clearSelection() {
        View rootView = owner.getView();
        if (rootView == null) {
            return;
        }
        removeList.clear();
        updateEditMode();
        onSelectionChanged(false);
        updateButtons();
        RecyclerView recyclerView = rootView.findViewById(ViewIds.grid_grid);
        ImageStackAdapter adapter = (ImageStackAdapter) recyclerView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs the owner's view, since it does not check for null. With nothing selected, only select
     * all is shown and the label is INVISIBLE, keeping its space. Otherwise clear, delete and a
     * plural count label, such as one for 3 selected images, replace select all.
     */
    public final void updateButtons() {
        View rootView = owner.getView();
        View clearButton = rootView.findViewById(ViewIds.stack_clear_selection);
        View deleteButton = rootView.findViewById(ViewIds.stack_delete);
        View selectAll = rootView.findViewById(ViewIds.stack_select_all);
        TextView selectionLabel = rootView.findViewById(ViewIds.stack_selection_label);
        int count = removeList.size();

        if (count == 0) {
            clearButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            selectionLabel.setVisibility(View.INVISIBLE);
            selectAll.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            selectAll.setVisibility(View.GONE);
            selectionLabel.setVisibility(View.VISIBLE);
            String content = owner.getResources().getQuantityString(PluralIds.selected, count, count);
            selectionLabel.setText(content);
        }


    }

    public final void updateEditMode() {
        View rootView = owner.getView();
        if (rootView == null) {
            return;
        }
        RecyclerView recyclerView = rootView.findViewById(ViewIds.grid_grid);
        ImageStackAdapter adapter = (ImageStackAdapter) recyclerView.getAdapter();
        // Returns early when the adapter already matches toolbarVisible, so repeated calls neither
        // redraw the grid nor clear the selection.
        if (adapter == null || toolbarVisible == adapter.isSelectionMode()) return;
        adapter.setSelectionMode(toolbarVisible);
        adapter.notifyDataSetChanged();
        ViewGroup toolbar = rootView.findViewById(ViewIds.stack_toolbar);
        ImageView editTools = rootView.findViewById(ViewIds.stack_edit_button);
        if (toolbarVisible) {
            editTools.setImageResource(DrawableIds.edit_mode_on);
            toolbar.setVisibility(View.VISIBLE);
            updateButtons();
        } else {
            editTools.setImageResource(DrawableIds.edit_mode_off);
            // Leaving edit mode drops the selection; the buttons are not refreshed here.
            removeList.clear();
            toolbar.setVisibility(View.GONE);
        }

    }

    /**
     * Shows upload progress for the owner's event from the protocol's counts. While uploads are
     * pending, exactly one panel stays visible: the minimized one appears if neither shows, and
     * the full one hides if both show. The label shows finished of total, so 10 total with 3
     * remaining gives 7 and 10, and only the visible panel's animation runs. With nothing pending,
     * both panels hide and both animations stop.
     */
    public final void updateProgress() {
        View rootView = owner.getView();
        if (rootView == null) return;
        View progressView = rootView.findViewById(ViewIds.upload_progress);
        View tvPendingUpload = rootView.findViewById(ViewIds.upload_minimized);
        IndeterminateProgressView progressAnim = rootView.findViewById(ViewIds.upload_progress_anim);
        IndeterminateProgressView progressAnimMin = rootView.findViewById(ViewIds.upload_minimized_anim);


        String eventToken = owner.getEventToken();
        LupaGroupaProtocol protocol = owner.getApp().getProtocol();
        int total = protocol.getUploadSize(eventToken);
        int remaining = protocol.getUploadCountFor(eventToken);

        boolean pending = remaining > 0;
        if (pending) {
            if (progressView.getVisibility() != View.VISIBLE && tvPendingUpload.getVisibility() != View.VISIBLE) {
                tvPendingUpload.setVisibility(View.VISIBLE);
            }
            if (progressView.getVisibility() == View.VISIBLE && tvPendingUpload.getVisibility() == View.VISIBLE) {
                progressView.setVisibility(View.GONE);
            }
            TextView c = rootView.findViewById(ViewIds.upload_remaining_count);
            c.setText(String.valueOf(remaining));
            TextView barLabel = rootView.findViewById(ViewIds.upload_progress_label);
            barLabel.setText(owner.getResources().getString(StringIds2.upload_progress_format, total - remaining, total));
            if (tvPendingUpload.getVisibility() == View.VISIBLE) {
                progressAnimMin.show();
            } else {
                progressAnimMin.stop();
            }
            if (progressView.getVisibility() == View.VISIBLE) {
                progressAnim.show();
            } else {
                progressAnim.stop();
            }
        } else {
            if (tvPendingUpload.getVisibility() != View.GONE) {
                tvPendingUpload.setVisibility(View.GONE);
            }
            if (progressView.getVisibility() != View.GONE) {
                progressView.setVisibility(View.GONE);
            }
            progressAnim.stop();
            progressAnimMin.stop();
        }


    }

    /**
     * Toggles every image whose id is not in the listener's remove list. Toggling flips
     * membership, so every id is added only when removeList starts empty, the only time
     * updateButtons shows select all. It relies on the adapter installed by restoreState.
     */
    public final void selectRemaining() {
        View rootView = owner.getView();
        if (rootView == null) return;
        ArrayList<FlipImageInfo> images = listener.getImages();
        ArrayList<Integer> removeIds = listener.getRemoveList();
        for (FlipImageInfo info : images) {
            if (!removeIds.contains(info.getUniqueId())) {
                toggleSelection(info.getUniqueId());
            }
        }
        updateEditMode();
        RecyclerView recyclerView = rootView.findViewById(ViewIds.grid_grid);
        ImageStackAdapter adapter = (ImageStackAdapter) recyclerView.getAdapter();
        adapter.notifyDataSetChanged();
    }


    /**
     * id is an Integer, so remove takes the by-value overload rather than removing by index; the
     * buttons refresh after every toggle.
     */
    public final void toggleSelection(Integer id) {
        if (removeList.contains(id)) {
            removeList.remove(id);
        } else {
            removeList.add(id);
        }
        updateButtons();
    }
}
