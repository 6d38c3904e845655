/*
 * Shows one cover page per row, reading the page list from the host on every count and bind so it
 * always matches the host's current pages. Each bind marks a cover selectable only when it has no
 * empty container slots. Clicks on selectable rows report their position back through
 * Host.setSelectedIndex, while clicks on other rows show the host's unavailable message.
 */
package album.cover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;

import java.util.ArrayList;

import recycler.SelectableAdapter;

public class CoverListAdapter extends SelectableAdapter<CoverViewHolder> {

	public PageLayoutConstructor pageLoader;
	public String itemId;

	public Host host;

	public interface Host {
		ArrayList<FlipPage> getPages();

		void setSelectedIndex(int index);

		int getSelectedIndex();

		void showUnavailableMessage();

		void onSlotSelected(String id);
	}

	public int cellHeight;
	public float pageRatio;
	public LayoutInflater inflater;

	public CoverListAdapter(Host host, PageLayoutConstructor pageLoader, String itemId, float pageRatio, int desiredCellHeight) {
		this.host = host;
		this.pageLoader = pageLoader;
		this.itemId = itemId;
		this.pageRatio = pageRatio;
		this.cellHeight = desiredCellHeight;
	}

	@Override
	public boolean bindItem(CoverViewHolder holder, int position) {
		ArrayList<FlipPage> pages = host.getPages();
		if (pages != null) {
			FlipPage page = pages.get(position);
			// A cover with even one unfilled slot cannot be chosen; this flag is stored in the
			// holder and read back through isSelectable.
			boolean isSelectable = FlipTreeUtils.collectEmptyContainerIds(page).size() == 0;
			holder.bind(page, pageLoader, itemId, pageRatio, cellHeight, position, isSelectable, host);
		}
		// True only for the position the host currently holds as selected, and it is returned even
		// when the page list is null.
		return host.getSelectedIndex() == position;
	}

	@Override
	public boolean isSelectable(CoverViewHolder holder) {
		// Reads the flag stored by CoverViewHolder.bind, not the checked icon state set by
		// setSelected.
		return holder.isSelected();
	}

	@Override
	public void onUnselectableItemClicked(CoverViewHolder holder) {
		host.showUnavailableMessage();
	}

	@NonNull
	@Override
	public CoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
		Context context = parent.getContext();
		// Created once from the first parent's context and reused for all later rows.
		if (inflater == null) {
			inflater = LayoutInflater.from(context);
		}
		View view = inflater.inflate(StyleIds.item_cover_design, parent, false);
		return new CoverViewHolder(view);
	}

	@Override
	public void onItemSelected(CoverViewHolder holder) {
		super.onItemSelected(holder);
		// Uses the binding position, so the host gets the row index as the adapter currently sees
		// it.
		int index = holder.getBindingAdapterPosition();
		host.setSelectedIndex(index);
	}

	@Override
	public int getItemCount() {
		ArrayList<FlipPage> pages = host.getPages();
		if (pages != null) {
			return pages.size();
		}
		// A null page list gives an empty list instead of an exception.
		return 0;
	}

}
