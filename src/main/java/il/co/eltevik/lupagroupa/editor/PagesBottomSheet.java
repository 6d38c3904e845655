/*
 * Lays out and drives a bottom sheet that shows the layout pages in a grid and opens or closes
 * when its header is tapped. restoreSelection must run first, because it stores sheetView, which
 * every BottomSheetBehavior lookup here reads, and it installs the header click handler, grid
 * manager and an empty adapter. onSelectionChanged then fills the adapter from
 * listener.getPageItems() and sizes the sheet so that it fits in half the screen's long side.
 * setEnabledState moves the sheet between expanded and collapsed, swaps the toggle icon and calls
 * onSelectionChanged(false) to resize.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StringIds;

import java.util.ArrayList;

public class PagesBottomSheet extends LayoutSelector implements LayoutPagesAdapter.LayoutPagesListener {
	public View sheetView;
	public int spanCount;
	/**
	 * In the Material library a positive slideOffset means the sheet is between collapsed and
	 * expanded, so the expanded icon shows as soon as it starts opening.
	 */
	public final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(View view, int state) {
		}

		@Override
		public void onSlide(View view, float slideOffset) {
			ImageView toggleIcon = view.findViewById(LupaGroupResourceIds.toggleIcon);
			if (slideOffset > 0f) {
				toggleIcon.setImageResource(DrawableIds.iconExpanded);
			} else {
				toggleIcon.setImageResource(DrawableIds.iconCollapsed);
			}
		}
	};

	public PagesBottomSheet(BaseFragment fragment, int defaultSelection, int spacing, LayoutHost listener) {
		super(fragment, defaultSelection, listener);
		this.spanCount = spacing;
	}

	/**
	 * Only the position already stored in selectedLayout can be selected.
	 */
	@Override
	public boolean canSelect(int position) {
		return selectedLayout == position;
	}

	/**
	 * Each bind records the bound position as selected and reports it, so selectedLayout ends at
	 * the last page bound.
	 */
	@Override
	public void onPageBound(LayoutViewHolder holder, int position) {
		selectedLayout = position;
		if (listener != null) {
			listener.onLayoutSelected(position);
		}
	}

	@Override
	public void onDetach() {
		setEnabledState(false);
	}

	@Override
	public void onSelectionChanged(boolean isDataChanged) {
		super.onSelectionChanged(isDataChanged);
		View root = owner.getView();
		if (root == null || listener == null) {
			return;
		}
		RecyclerView recyclerView;
		ArrayList<LayoutPageItem> itemData = listener.getPageItems();
		ViewGroup sheetContainer;
		LinearLayout sheetContent;
		int headerSize, pageCount = itemData.size();
		Resources resources = owner.getResources();
		boolean isSelectable = listener.hasTextInLayout();
		TextView labelView = root.findViewById(LupaGroupResourceIds.pageCountText);
		// The per-page count comes from the first page's containers, so every page is labelled
		// with that one number; an empty list hides the label instead.
		if (pageCount != 0) {
			int containers = itemData.get(0).getPercentContainers().size();
			labelView.setText(resources.getQuantityString(StringIds.containersPerPage, containers, containers));
			labelView.setVisibility(View.VISIBLE);
		} else {
			labelView.setVisibility(View.GONE);
		}
		recyclerView = root.findViewById(LupaGroupResourceIds.pagesList);
		LayoutPagesAdapter adapter = (LayoutPagesAdapter) recyclerView.getAdapter();
		// The adapter is missing only if restoreSelection has not installed one; the sheet then
		// gets the same first-guess height restoreSelection sets.
		if (adapter == null) {
			int pageSize = getItemSize();
			int headerHeight = owner.getResources().getDimensionPixelOffset(DimenIds.sheetHeaderHeight);
			LinearLayout.LayoutParams sheetLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight + spanCount * pageSize);
			sheetView.setLayoutParams(sheetLayoutParams);
			adapter = new LayoutPagesAdapter(this, isSelectable);
			recyclerView.setAdapter(adapter);
		} else if (isSelectable != adapter.isSelectable()) {
			adapter.setSelectable(isSelectable);
		}
		int itemSize = getItemSize();
		// Height follows the page aspect: itemSize 360 with scale 1.5 gives itemHeight 240.
		int itemHeight = (int) (itemSize / listener.getScale());
		adapter.setLayoutData(itemData, new Size(itemSize, itemHeight));
		sheetContainer = root.findViewById(LupaGroupResourceIds.sheetContainer);
		sheetContent = root.findViewById(LupaGroupResourceIds.contentLayout);
		headerSize = resources.getDimensionPixelOffset(DimenIds.sheetContentTopMargin);
		FrameLayout.LayoutParams headerLayoutParams = (FrameLayout.LayoutParams) sheetContent.getLayoutParams();
		headerLayoutParams.setMargins(0, headerSize, 0, 0);
		sheetContent.setLayoutParams(headerLayoutParams);
		// The header counts only when there are pages; with none the sheet collapses to just the
		// list height, which is 0.
		headerSize = 0;
		if (pageCount != 0) {
			headerSize = resources.getDimensionPixelOffset(DimenIds.sheetHeaderHeight) + resources.getDimensionPixelOffset(DimenIds.pageCountLabelHeight);
		}
		// Rows are rounded up: 5 pages with spanCount 3 and itemHeight 200 give ceil(5/3) = 2
		// rows, 400 px.
		float pagesHeight = (int) Math.ceil((float) pageCount / spanCount) * itemHeight;
		float maxPagesHeight = getHalfScreenHeight();
		// E.g. limit 1000, header 200, rows 300: floor(800/300 - 0.5) = 2, plus 0.5 gives 750 px.
		if (pagesHeight + headerSize > maxPagesHeight) {
			// Clamp to the available height, cutting the last visible row in half.
			pagesHeight = ((int) Math.floor((maxPagesHeight - headerSize) / itemHeight - 0.5f) + 0.5f) * itemHeight;
		}
		sheetContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (headerSize + pagesHeight)));
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recyclerView.getLayoutParams();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.height = (int) pagesHeight;
		recyclerView.setLayoutParams(layoutParams);
		// Only a data change scrolls back to the top; resizes from setEnabledState keep the scroll
		// position.
		if (isDataChanged) {
			recyclerView.scrollToPosition(0);
		}
	}

	@Override
	public void setEnabledState(boolean isEnabled) {
		View root = owner.getView();
		if (root != null) {
			setSheetState(root, isEnabled ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
			ImageView toggleIcon = root.findViewById(LupaGroupResourceIds.toggleIcon);
			if (isEnabled) {
				toggleIcon.setImageResource(DrawableIds.iconExpanded);
			} else {
				toggleIcon.setImageResource(DrawableIds.iconCollapsed);
			}
			if (listener != null) {
				// Resizing after the state change keeps the sheet and list heights in step with
				// the current pages.
				onSelectionChanged(false);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The sheet is switched to the opposite of its current state, so an expanded sheet
		// collapses.
		setEnabledState(!isExpanded());
	}

	@Override
	public void restoreSelection(View root, Bundle preferences) {
		// sheetView must be set here before setSheetVisible, which reads it and the behavior
		// attached to it.
		super.restoreSelection(root, preferences);
		sheetView = root;
		ViewGroup headerLayout = root.findViewById(LupaGroupResourceIds.headerLayout);
		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sizes are refreshed before toggling so the sheet opens at the height of the
				// current pages.
				onSelectionChanged(false);
				boolean isExpanded = isExpanded();
				setEnabledState(!isExpanded);
			}
		});
		ViewGroup sheetContainer = root.findViewById(LupaGroupResourceIds.sheetContainer);
		int pageSize = getItemSize();
		int headerHeight = owner.getResources().getDimensionPixelOffset(DimenIds.sheetHeaderHeight);
		LinearLayout.LayoutParams sheetLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight + spanCount * pageSize);
		sheetContainer.setLayoutParams(sheetLayoutParams);
		LayoutPagesAdapter adapter = new LayoutPagesAdapter(this, false);
		RecyclerView recyclerView = root.findViewById(LupaGroupResourceIds.pagesList);
		recyclerView.setLayoutManager(new GridLayoutManager(owner.getContext(), spanCount));
		recyclerView.setAdapter(adapter);
		setSheetVisible(false);
	}

	/**
	 * Using the longer display side keeps this limit the same in portrait and landscape, e.g. 1920
	 * x 1080 gives 960.
	 */
	public final int getHalfScreenHeight() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		owner.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels) / 2;
	}

	/**
	 * Each grid cell is the shorter display side split across spanCount columns: 1080 / 3 = 360
	 * px; spanCount must be non-zero.
	 */
	public final int getItemSize() {
		int height;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		owner.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		height = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
		return height / spanCount;
	}

	/**
	 * A new GridLayoutManager is needed so a changed spanCount takes effect; the adapter is
	 * rebuilt with the current text setting.
	 */
	public void rebuildAdapter() {
		View root = owner.getView();
		if (root == null) {
			return;
		}
		RecyclerView recyclerView = root.findViewById(LupaGroupResourceIds.pagesList);
		recyclerView.setAdapter(null);
		LayoutPagesAdapter adapter = new LayoutPagesAdapter(this, listener.hasTextInLayout());
		recyclerView.setLayoutManager(new GridLayoutManager(owner.getContext(), spanCount));
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Half-expanded also counts as expanded.
	 */
	public final boolean isExpanded() {
		BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetView);
		return behavior.getState() == BottomSheetBehavior.STATE_EXPANDED || behavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED;
	}

	/**
	 * root serves only as a null guard; the behavior is looked up from sheetView.
	 */
	public final void setSheetState(View root, int action) {
		if (root != null) {
			BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetView);
			behavior.setState(action);
		}
	}

	/**
	 * Nothing is rebuilt when the count is unchanged.
	 */
	public void setSpanCount(int spacing) {
		if (spanCount != spacing) {
			spanCount = spacing;
			rebuildAdapter();
		}
	}

	public void setPeekHeight(int bottomOffset) {
		BottomSheetBehavior behavior = BottomSheetBehavior.from(sheetView);
		behavior.setPeekHeight(bottomOffset);
	}

	/**
	 * The icon follows the behavior's state, not the visibility being set.
	 */
	public void setSheetVisible(boolean isVisible) {
		View root = sheetView;
		if (isVisible) {
			root.setVisibility(View.VISIBLE);
		} else {
			root.setVisibility(View.GONE);
		}
		ImageView toggleIcon = root.findViewById(LupaGroupResourceIds.toggleIcon);
		if (isExpanded()) {
			toggleIcon.setImageResource(DrawableIds.iconExpanded);
		} else {
			toggleIcon.setImageResource(DrawableIds.iconCollapsed);
		}
	}
}
