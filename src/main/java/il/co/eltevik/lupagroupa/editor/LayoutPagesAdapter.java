/*
 * Shows layout templates as page-sized cells. setLayoutData replaces the list and the page size,
 * then rebinds everything. Each cell is created at the stored page size and bound with its
 * layout's container rectangles. One rectangle is flagged when it is the default text container
 * and the adapter is selectable. The listener decides which positions may be selected and is told
 * when a cell becomes selected.
 */
package il.co.eltevik.lupagroupa.editor;

import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.LayoutIds;

import java.util.ArrayList;
import java.util.Collection;

import recycler.BaseSelectableAdapter;

public class LayoutPagesAdapter extends BaseSelectableAdapter<LayoutViewHolder> {

	public interface LayoutPagesListener {
		void onPageBound(LayoutViewHolder holder, int pageIndex);

		boolean canSelect(int pageIndex);
	}

	public LayoutInflater inflater;
	public ArrayList<LayoutPageItem> layoutPages = new ArrayList<>();
	public Size pageSize = new Size(0, 0);
	public LayoutPagesListener listener;
	public boolean selectable;

	public LayoutPagesAdapter(LayoutPagesListener listener, boolean selectable) {
		this.listener = listener;
		this.selectable = selectable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setLayoutData(ArrayList<LayoutPageItem> pages, Size pageSize) {
		layoutPages = pages;
		this.pageSize = pageSize;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null list counts as zero cells.
		return layoutPages != null ? layoutPages.size() : 0;
	}

	@NonNull
	@Override
	public LayoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}

		// The page size is applied only when a holder is created, from whatever pageSize holds at
		// that moment.
		View v = inflater.inflate(LayoutIds.item_layout_page, parent, false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pageSize.getWidth(),
				pageSize.getHeight());
		v.setLayoutParams(params);

		return new LayoutViewHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull LayoutViewHolder holder, final int position) {
		super.onBindViewHolder(holder, position);

		LayoutPageItem layoutPageItem = layoutPages.get(position);
		ArrayList<PageItemPercentRectContainer> rectContainers =
				layoutPageItem.getPercentContainers();

		// the default text container, if it exists and this page is selectable, is flagged
		PageItemPercentRectContainer defaultTextContainer =
				layoutPageItem.getDefaultTextContainer();
		// -1 means no default text container. When the adapter is not selectable, the id stays -1
		// and no rectangle is flagged unless a container itself uses id -1.
		int defaultTextContainerId = -1;
		if (defaultTextContainer != null && selectable) {
			defaultTextContainerId = defaultTextContainer.getId();
		}
		Collection<PageItemPercentRectWithType> pageRects = new ArrayList<>();
		for (PageItemPercentRectContainer percentRectContainer : rectContainers) {
			pageRects.add(new PageItemPercentRectWithType(
					percentRectContainer.getRect(),
					percentRectContainer.getId() == defaultTextContainerId));
		}
		holder.setLayout(position, pageRects);
	}

	@Override
	public void onSelectionChanged(LayoutViewHolder holder, boolean isSelected) {
		super.onSelectionChanged(holder, isSelected);
		if (listener != null && isSelected) {
			// Fires only on selection, not on deselection. It passes the holder's layout type in
			// the pageIndex argument.
			listener.onPageBound(holder, holder.getLayoutType());
		}
	}

	@Override
	public boolean isPageEnabled(LayoutViewHolder pageHolder, int position) {
		// Without a listener no cell can be selected.
		return listener != null && listener.canSelect(position);
	}

}
