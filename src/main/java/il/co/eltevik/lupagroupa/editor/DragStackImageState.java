/*
 * Completes a drag that starts in the image tray and ends on a page. onDropEvent picks a handler
 * from the drop view's type. Each handler looks up the target in the page tree by the drop id,
 * within cover or page scope. It refuses the drop when the target is missing, locked or of the
 * wrong kind; otherwise it logs the event, edits the tree and takes the dragged image out of the
 * tray list. Handlers return a one-element list with the changed page's index, or null when
 * nothing changed. All three handlers read draggedImage, so setDraggedImage must run before a drop
 * is handled.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.view.View;

import il.co.eltevik.lupagroupa.EditorEventLog;
import il.co.eltevik.lupagroupa.Loggy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.IntStream;

/**
 DragStackImageState handles drag-drop interaction when a user drags an image from the editor's
 image tray (aka stack) to a page. It handles three types of interaction - moving
 an image from the tray to
 - a page region
 - an empty image slot
 - an existing image (swap)
 */
public class DragStackImageState extends DragState {

	/**
	 * The tray image being dragged; every drop handler reads it, so it must be set before the drop
	 * arrives.
	 */
	public FlipImageInfo draggedImage;

	public DragStackImageState(Context context,
					   DragView dragView,
					   DropView originalParent,
					   boolean isCover,
					   boolean useFaces){
		super(context, dragView, originalParent, isCover, useFaces);
	}

	@Override
	public void reset(){
		super.reset();
		// The base reset has already put the drag view back under its original parent if it was
		// detached; this makes it visible again.
		dragView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean acceptsDrop(DropView dropView){
		// Rejects only a page-number target that reports an empty container. Every other target
		// accepts the tray image, including a page-number target without an empty container.
		// findDropView consults this to skip rejected views.
		return !(dropView.getDropType() == DropView.DropType.PAGE_NUMBER
				&& dropView.getHasEmptyContainer());
	}

	@Override
	public ArrayList<Integer> onDropEvent(PageEditCacheItem treeItem) {
		// The base call hides the hovered target's border before the tree is edited. Any drop type
		// other than the three handled ones yields null, meaning no page changed.
		super.onDropEvent(treeItem);
		if (currentDrop.getDropType() == DropView.DropType.PAGE_NUMBER) {
			return moveImage(treeItem);
		} else if(currentDrop.getDropType() == DropView.DropType.EMPTY_IMAGE){
			return insertImage(treeItem);
		} else if (currentDrop.getDropType() == DropView.DropType.IMAGE_SINGLE) {
			return swapImages(treeItem);
		}
		return null;
	}

	/**
	 * Adds the dragged image to a whole page region. The checks run in order: target found, region
	 * not locked, item is a FlipPageItemRegion. Then the region's item counts plus one must match
	 * a layout in treeItem. For example, a region holding 3 images needs a layout for 4; without
	 * one the drop is refused and the tray is left untouched. Only after every check passes is the
	 * event logged, the image added and the tray entry removed.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Integer> moveImage(PageEditCacheItem treeItem){
		Loggy.debug("DragStackImageState", "moveImage");
		String targetDropId = currentDrop.getDropId();
		FlipTreeUtils.FlipItemHolder targetRegion = FlipTreeUtils.findItemHolderInScope(
				treeItem.getTreeData().getPages(), targetDropId, isCover);
		if (targetRegion == null){
			Loggy.error("DragStackImageState",
					"moveImage: not found target region on "
							+ (isCover ? "cover" : "page") + " - ["
							+ targetDropId + "]");
			return null;
		}
		if (targetRegion.getPageItem().isLocked()){
			Loggy.error("DragStackImageState", "moveImage: target region is locked - "
					+ targetRegion);
			return null;
		}
		if (!(targetRegion.getPageItem() instanceof FlipPageItemRegion)){
			Loggy.error("DragStackImageState", "moveImage: not a region - "
					+ targetRegion);
			return null;
		}
		final int NEW_IMAGE = 1;
		FlipTreeUtils.ItemCounts itemCounts = FlipTreeUtils.ItemCounts.forItem(targetRegion.getPageItem());
		if (!itemCounts.addToTotal(NEW_IMAGE).hasMatchingLayout(treeItem)) {
			Loggy.error("DragStackImageState",
					"moveImage: no layout for:" + itemCounts.addToTotal(NEW_IMAGE)
							+ " - " + targetRegion);
			return null;
		}
		EditorEventLog.logMoveStackToPage("DragStackImageState",
				treeItem.getAlbumInfo().getEventToken(), draggedImage, targetRegion);
		FlipTreeUtils.addPageItems(targetRegion.getPageItem(),
				Collections.singletonList(draggedImage),
				treeItem,
				context,
				useFaces
		);
		// Removing from the tray last means any refused drop above leaves the image in the tray.
		treeItem.getTreeData().getImagesStack().remove(draggedImage);
		return new ArrayList(Collections.singletonList(targetRegion.getPageIndex()));
	}

	/**
	 * Fills an empty image slot. The lock is checked on the slot's parent holder rather than on
	 * the slot, and the slot must be a FlipPageItemEmptyContainer. The parent holder is then
	 * updated at the drop id with the dragged image, and the image leaves the tray.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Integer> insertImage(PageEditCacheItem treeItem) {
		Loggy.debug("DragStackImageState", "insertImage");
		String targetDropId = currentDrop.getDropId();
		FlipTreeUtils.FlipItemHolder targetSlot =
				FlipTreeUtils.findItemHolderInScope(treeItem.getTreeData().getPages(), targetDropId, isCover);
		if (targetSlot == null) {
			Loggy.error("DragStackImageState",
					"insertImage: not found target slot on "
							+ (isCover ? "cover" : "page") + " " + (isCover ? "cover" : "page") + " - ["
							+ targetDropId + "]");
			return null;
		}
		if (targetSlot.getParentHolder().isLocked()) {
			Loggy.error("DragStackImageState", "moveImage: target region is locked - "
					+ targetSlot);
			return null;
		}
		if (!(targetSlot.getPageItem() instanceof FlipPageItemEmptyContainer)) {
			Loggy.error("DragStackImageState", "insertImage: not an empty container - " +
					targetSlot);
			return null;
		}
		EditorEventLog.logMoveStackToEmpty("DragStackImageState",
				treeItem.getAlbumInfo().getEventToken(), draggedImage, targetSlot);
		FlipTreeUtils.updatePageItem(targetSlot.getParentHolder(), targetDropId,
				draggedImage, true, treeItem, context, useFaces);
		treeItem.getTreeData().getImagesStack().remove(draggedImage);
		return new ArrayList(Collections.singletonList(targetSlot.getPageIndex()));
	}

	/**
	 * Swaps the dragged image with an image already on a page. The only checks are that the target
	 * exists and its parent is not locked. replaceImage does the exchange, so the tray keeps its
	 * size.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Integer> swapImages(PageEditCacheItem treeItem) {
		Loggy.debug("DragStackImageState", "swapImages");
		String targetDropId = currentDrop.getDropId();
		FlipTreeUtils.FlipItemHolder result = FlipTreeUtils.findItemHolderInScope(treeItem.getTreeData().getPages(),
				targetDropId, isCover);
		if (result == null) {
			Loggy.error("DragStackImageState",
					"swapImages: not found target image on "
							+ (isCover ? "cover" : "page")
							+ " - [" + targetDropId + "]");
			return null;
		}
		if (result.getParentHolder().isLocked()) {
			Loggy.error("DragStackImageState", "moveImage: target region is locked - "
					+ result);
			return null;
		}
		EditorEventLog.logSwapStackAndImage("DragStackImageState",
				treeItem.getAlbumInfo().getEventToken(), draggedImage, result);
		replaceImage(result, treeItem.getTreeData().getImagesStack(), treeItem);
		return new ArrayList(Collections.singletonList(result.getPageIndex()));
	}

	/**
	 * Puts the target image on the stack in place of the dragged image
	 * and places the dragged image in the target slot.
	 */
	public final void replaceImage(FlipTreeUtils.FlipItemHolder holder, ArrayList<FlipImageInfo> treeData,
							  PageEditSource treeItem) {
		// remove the dragged image from the stack
		int index = IntStream.range(0, treeData.size())
				.filter(i -> treeData.get(i).getUniqueId() == draggedImage.getUniqueId())
				.findFirst().orElse(-1);
		// The dragged image is matched by unique id, taking the first match. When it is not in the
		// list, neither the tray nor the page is changed.
		if (index < 0) {
			return;
		}

		// The index is kept so the displaced image can take the dragged image's position in the
		// tray.
		treeData.remove(index);
		// put the image that's being replaced in its place
		FlipPageItem flipPageItem = holder.getPageItem();
		// Inserting at the same index keeps the tray order: tray [A, B, C] with B dropped on page
		// image X becomes [A, X, C]. The target item is read before updatePageItem replaces it,
		// because its id is what locates the slot to fill.
		treeData.add(index, FlipTreeUtils.imageInfoOf(flipPageItem));

		// place the dragged image in the target slot
		FlipTreeUtils.updatePageItem(holder.getParentHolder(), flipPageItem.getId(),
				draggedImage, true, treeItem, context, useFaces);
	}


	/**
	 * Must be called before the drop is handled, since all drop handlers read draggedImage.
	 */
	public void setDraggedImage(FlipImageInfo image) {
		draggedImage = image;
	}
}
