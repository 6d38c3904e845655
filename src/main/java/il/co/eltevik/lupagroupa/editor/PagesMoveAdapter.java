/*
 * Feeds a RecyclerView of page thumbnails used to move and delete pages. Position 0 has view type
 * 2 and gets a PeltedorViewHolder built from peltedorParam; every other position gets a
 * PagesMoveViewHolder. A full bind builds PageNeighbors from the edit item's pages and album
 * flags, sets labels and overlay from them, wires the overlay click and has the holder lay out the
 * page. A footerUpdatePayload bind refreshes only labels and overlay. On a failed Peltedor load
 * the adapter turns that holder's flag off and notifies position 0.
 */
package il.co.eltevik.lupagroupa.editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import app.peltedor.PeltedorViewHolder;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseImageViewHolder;

public class PagesMoveAdapter extends RecyclerView.Adapter<BaseImageViewHolder>
		implements PeltedorViewHolder.HolderListener {
	
	/**
	 * Compared by value in the payload bind. Passing it to notifyItemChanged refreshes labels and
	 * overlay without rebuilding the page.
	 */
	public static String footerUpdatePayload = "PAGE_FOOTER_UPDATE";

	public interface PagesMoveCallbacks {

		void deletePage(int index);

		PageEditCacheItem getEditItem();

		ArrayList<FlipPage> getPages();

		DragState getDragState();

		void setMoveEnabled(boolean enabled);
	}


	public final PageLayoutConstructor pageManager;

	public final PagesMoveCallbacks dataSource;

	public LayoutInflater inflater;

	/**
	 * Filled from the isMesko constructor argument.
	 */
	public final boolean allowMove;

	public final boolean allowEdit;

	public final boolean locked;

	public PeltedorParam peltedorParam;

	public final int thumbWidth;

	public final boolean showPageNumbers;

	public final boolean canSelect;

	/**
	 * The most recently created Peltedor holder; each type-2 creation replaces it.
	 */
	public PeltedorViewHolder storyHolder = null;

	public String groupName;

	public PagesMoveAdapter(PageLayoutConstructor pageManager,
					 int thumbWidth,
					 boolean isMesko,
					 boolean allowEdit,
					 boolean locked,
					 PagesMoveCallbacks dataSource,
					 boolean showPageNumbers,
					 boolean canSelect,
					 PeltedorParam peltedorParam,
					 String groupName) {
		this.pageManager = pageManager;
		this.thumbWidth = thumbWidth;
		this.allowMove = isMesko;
		this.allowEdit = allowEdit;
		this.locked = locked;
		this.dataSource = dataSource;
		this.showPageNumbers = showPageNumbers;
		this.canSelect = canSelect;
		this.peltedorParam = peltedorParam;
		this.groupName = groupName;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 2 for the first position only, type 1 for every other.
		return position == 0 ? 2 : 1;
	}

	public final void bindMoveState(BaseImageViewHolder base, PageLayoutConstructor.PageNeighbors neighbors) {
		PagesMoveViewHolder holder = (PagesMoveViewHolder) base;
		holder.bindLabels(neighbors);
		// The overlay shows for a large page, or, when selection is allowed, for a page with full
		// bleed or an end marker.
		holder.setOverlayVisible(neighbors.isLarge
				|| (canSelect && (neighbors.hasFullBleed() || neighbors.hasEndMarker())));

	}

	@Override
	public BaseImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
												  int viewType) {
		if (inflater == null) {
			inflater = LayoutInflater.from(parent.getContext());
		}
		switch(viewType){
			case 1:
				View v = inflater.inflate(LayoutIds.item_pages_move, parent, false);
				return new PagesMoveViewHolder(v);
			case 2:
				if (storyHolder != null){
					storyHolder = null;
				}
				View peltedorView = inflater.inflate(LayoutIds.item_peltedor, parent, false);
				storyHolder = new PeltedorViewHolder(peltedorView,
						peltedorParam.mToken,
						peltedorParam.mGroupId,
						groupName,
						peltedorParam.mEnabled,
						false,
						this);
				return storyHolder;
			default:
				// Any other view type produces no holder.
				return null;
		}

	}

	@Override
	public void onBindViewHolder(@NonNull BaseImageViewHolder holder,
								 int position) {

		PageEditCacheItem treeItem = dataSource.getEditItem();
		ArrayList<FlipPage> pages = treeItem.getTreeData().getPages();
		FlipPage page = pages.get(position);
		boolean hasProlog = treeItem.getAlbumInfo().hasProlog();
		boolean hasEpilog = treeItem.getAlbumInfo().hasEpilog();
		boolean layflatCover = treeItem.getTreeData().isLayflatCover();

		PageLayoutConstructor.PageNeighbors neighbors = new PageLayoutConstructor.PageNeighbors(
				page,
				position,
				pages.size(),
				hasProlog,
				hasEpilog,
				allowMove,
				locked,
				layflatCover
		);

		// The cast assumes a page holder; the payload overload calls this only for type 1.
		PagesMoveViewHolder pagesHolder = (PagesMoveViewHolder) holder;
		bindMoveState(pagesHolder, neighbors);

		// The listener uses the neighbors captured at bind time but reads the adapter position at
		// click time.
		pagesHolder.getOverlay().setOnClickListener((view) -> {
			// Full-bleed and end-marker pages are never deleted. With selection allowed, an end
			// marker turns move mode on and a full-bleed page turns it off; without selection the
			// click does nothing.
			if (neighbors.hasEndMarker() || neighbors.hasFullBleed()) {
				if (canSelect){
					dataSource.setMoveEnabled(neighbors.hasEndMarker());
				}
				return;
			}
			// The deleted index is the adapter position minus one, so a tap at position 3 calls
			// deletePage(2). Position 0 gives -1 and is ignored.
			int pageIndex = pagesHolder.getBindingAdapterPosition() - 1;
			if (pageIndex < 0) {
				Loggy.debug("PagesMoveAdapter",
						"onBindViewHolder.delete: no pos: " + pageIndex
						+ " - боржоми не поможет");
				return;
			}
			dataSource.deletePage(pageIndex);
		});

		// allowResize is true when editing is off or the page is not an edge page, so edge pages
		// lose it only while editing is allowed.
		pagesHolder.bind(
				dataSource.getEditItem(),
				pageManager,
				page,
				position,
				thumbWidth,
				!allowEdit || !neighbors.isEdge,
				neighbors,
				dataSource.getDragState(),
				showPageNumbers,
				canSelect
				);
	}

	@Override
	public void onBindViewHolder(@NonNull BaseImageViewHolder holder, int position, @NonNull List<Object> payloads) {
		// A type-2 holder is not bound here at all.
		int itemType = getItemViewType(position);
		if (itemType == 1) {
			// The first footer payload found rebinds only labels and overlay and returns. No
			// payloads, or only other payloads, fall through to a full bind.
			if (payloads.size() != 0) {
				for (Object payload : payloads){
					if (payload instanceof String &&
							((String) payload).equals(PagesMoveAdapter.footerUpdatePayload)){
						PageEditCacheItem treeItem = dataSource.getEditItem();
						ArrayList<FlipPage> pages = treeItem.getTreeData().getPages();
						FlipPage page = pages.get(position);
						boolean hasProlog = treeItem.getAlbumInfo().hasProlog();
						boolean hasEpilog = treeItem.getAlbumInfo().hasEpilog();
						boolean layflatCover = treeItem.getTreeData().isLayflatCover();

						PageLayoutConstructor.PageNeighbors neighbors = new PageLayoutConstructor.PageNeighbors(
								page,
								position,
								pages.size(),
								hasProlog,
								hasEpilog,
								allowMove,
								locked,
								layflatCover
						);
						bindMoveState(holder, neighbors);
						return;
					}
				}
			}
			onBindViewHolder(holder, position);
		}

	}

	@Override
	public int getItemCount() {
		ArrayList<FlipPage> pages = dataSource.getPages();
		// A null page list counts as zero items.
		return pages == null ? 0 : pages.size();
	}

	@Override
	public void onLoaded(boolean success, String message) {
		if (!success){
			// Only a failure changes the flag; a success leaves it as it was. Either way position
			// 0 is notified as changed.
			peltedorParam.mEnabled = false;
		}
		notifyItemChanged(0);
	}

	@Override
	public void onActionClicked(String s) {

	}

}
