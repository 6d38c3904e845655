/*
 * Applies the drop of a dragged image to the page tree of a PageEditCacheItem, and manages hover
 * feedback while the drag is in progress. onDropEvent picks one of three edits by drop type: a
 * PAGE_NUMBER drop moves the image into a region, an EMPTY_IMAGE drop fills an empty slot, and
 * other accepted drops swap two images. While an IMAGE_SINGLE drop is hovered, the image view it
 * holds is lifted into parentDrop and remembered in movedView and movedParent. returnMovedView
 * puts that view back on enter, exit, reset and every failed drop. Each edit validates source and
 * target first, returns null on failure, and otherwise returns the page indexes whose content
 * changed.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.EditorEventLog;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils.FlipItemHolder;
import il.co.eltevik.lupagroupa.editor.FlipTreeUtils.ItemCounts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Function;

/** Drag state for a dragged image: depending on the drop target it swaps the image with another one,
 * inserts it into an empty slot or moves it to a page region.
 */
public class ContainerDragTarget extends DragState {

    public DragView movedView;         // image view under the drag, temporarily moved to the parent drop
    public DropView movedParent; // image container to return movedView to

    /**
     * Item count passed in by the creator; in this class it is only read by toString.
     */
    public int mParentItemsCount;
    public FlipImageInfo pendingImage; // image extracted from source, but not yet moved into target


    /*-------------------------------------------------------------------------------------------------*/

    public ContainerDragTarget(Context context, DragView view, DropView dropView,
                               boolean isCover, boolean useFaces, int parentItemCount) {

        super(context, view, dropView, isCover, useFaces);
        this.mParentItemsCount = parentItemCount;
    }

    @Override
    public void reset() {

        // Restores any lifted image view after the base reset, so a reset never leaves a hovered
        // target's view parked in parentDrop.
        super.reset();
        returnMovedView();
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public boolean acceptsDrop(DropView dropView) {

        // Rejects IMAGE_REGION drops and PAGE_NUMBER drops that report an empty container. Every
        // other drop is accepted, including a PAGE_NUMBER drop without an empty container,
        // EMPTY_IMAGE and IMAGE_SINGLE.
        boolean isEmptyContainer =
                dropView.getDropType() == DropView.DropType.PAGE_NUMBER &&
                        dropView.getHasEmptyContainer();
        return dropView.getDropType() != DropView.DropType.IMAGE_REGION &&
                !isEmptyContainer;
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public ArrayList<Integer> onDropEvent(PageEditCacheItem cacheItem) {

        super.onDropEvent(cacheItem);
        // PAGE_NUMBER moves the image into a region and EMPTY_IMAGE fills a slot. Any other type
        // falls through to a swap, which itself refuses targets that are not images.
        if (this.currentDrop.getDropType() == DropView.DropType.PAGE_NUMBER) {
            return moveImage(cacheItem);
        } else if (this.currentDrop.getDropType() == DropView.DropType.EMPTY_IMAGE) {
            return insertImage(cacheItem);
        } else {
            return swapImages(cacheItem);
        }
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public void onEnterEvent() {

        super.onEnterEvent();

        // Returning an earlier lifted view first keeps at most one view moved at a time, because
        // moveTargetView overwrites movedView and movedParent. Only an IMAGE_SINGLE drop whose
        // first child is its own image gets its view lifted.
        this.returnMovedView();
        if (currentDrop != null && currentDrop.getDropType() == DropView.DropType.IMAGE_SINGLE) {
            DragView dropImage;
            if ((dropImage = findDraggedView(currentDrop)) != null) {
                this.moveTargetView(dropImage, currentDrop);
            }
        }
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public void onExitEvent() {

        super.onExitEvent();
        this.returnMovedView();
    }

    /*-------------------------------------------------------------------------------------------------*/

    @Override
    public void setParentDrop(DropView dropView) {

        Loggy.debug("DragImageState", "setParentView");
        // The lifted view sits in the current parentDrop, so it is detached before super replaces
        // that field. A later returnMovedView then removes it from the new parentDrop and re-adds
        // it to movedParent.
        if (this.movedView != null) {
            this.parentDrop.removeView(this.movedView);
        }
        super.setParentDrop(dropView);
    }

    /*-------------------------------------------------------------------------------------------------*/

    /* Returns the image view held by the drop view, if its id matches the drop id.
     */
    public final DragView findDraggedView(DropView dropView) {

        // Only the first child is inspected. An empty drop view, a child that is not a DragView,
        // or a child whose drag id differs from the drop id all yield null.
        if (dropView.getChildCount() > 0) {
            View child = dropView.getChildAt(0);
            if (child instanceof DragView) {
                DragView dragged = (DragView) child;
                if (dragged.getDragId().equals(dropView.getDropId())) {
                    return dragged;
                }
            }
        }
        return null;
    }


    /*-------------------------------------------------------------------------------------------------*/

    /** Intermediate value for re-ordering of stack images  */
    public FlipImageInfo getPendingImage() {
        return pendingImage;
    }

    /*-------------------------------------------------------------------------------------------------*/

    public final ArrayList<Integer> insertImage(PageEditCacheItem cacheItem) {
        Loggy.debug("DragImageState", "insertImage");

        String sourceId = dragView.getDragId();
        String targetId;

        // The source is looked up by the dragged view's id, in cover or page scope according to
        // isCover. The checks below require it to exist, to sit in an unlocked parent and to be an
        // image.
        FlipItemHolder sourceHolder = FlipTreeUtils.findItemHolderInScope(cacheItem.getTreeData().getPages(), sourceId, this.isCover);
        if (sourceHolder == null) {
            Loggy.error("DragImageState", "insertImage: not found source image on " + (isCover ? "cover" : "page") + " - [" + sourceId + "]");

            // Failure path shared by every check: restore any lifted view, put the dragged view
            // back into parentDrop and return null so that no page is reported as changed.
            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (sourceHolder.getParentHolder().isLocked()) {
            Loggy.error("DragImageState", "moveImage: source region is locked - " + sourceHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (!(sourceHolder.getPageItem() instanceof FlipPageItemImage)) {
            Loggy.error("DragImageState", "insertImage: source is not an image - " + sourceHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        FlipItemHolder targetHolder;
        // The target is the slot named by the drop id; it must exist, have an unlocked parent and
        // be a FlipPageItemEmptyContainer.
        targetId = currentDrop.getDropId();
        targetHolder = FlipTreeUtils.findItemHolderInScope(cacheItem.getTreeData().getPages(), targetId, isCover);
        if (targetHolder == null) {
            Loggy.error("DragImageState", "insertImage: not found target slot on " + (isCover ? "cover" : "page") + " - [" + targetId + "]");

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (targetHolder.getParentHolder().isLocked()) {
            Loggy.error("DragImageState", "moveImage: target region is locked - " + targetHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (!(targetHolder.getPageItem() instanceof FlipPageItemEmptyContainer)) {
            Loggy.error("DragImageState", "insertImage: target is not an empty container - " + targetHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        // The image is moved out only when the slot lies in a different parent and the source
        // parent still has a layout with one item fewer; for example, a source region of 3 images
        // needs a layout for 2. Otherwise, including when the slot is in the same parent, the
        // image and the empty container trade places.
        if (sourceHolder.getParentHolder() != targetHolder.getParentHolder() &&
                ItemCounts.forItem(sourceHolder.getParentHolder())
                        .addToTotal(-1)
                        .hasMatchingLayout(cacheItem)) {

            EditorEventLog.logMoveImageToEmpty(
                    "DragImageState",
                    cacheItem.getAlbumInfo().getEventToken(),
                    sourceHolder,
                    targetHolder
            );

            // Removal passes false and a null supplier, whereas moveImage passes a
            // layout-dependent flag and the book folder supplier.
            ArrayList<FlipImageInfo> infos =
                    FlipTreeUtils.removeImageInfos(sourceHolder.getParentHolder(),
                            Collections.singletonList(sourceId), false,
                            null, cacheItem, context, useFaces, "DragImage.Insert");

            if (!infos.isEmpty()) {
                // only the first extracted image goes into the target slot
                FlipTreeUtils.updatePageItem(targetHolder.getParentHolder(), targetId, infos.get(0), true,  cacheItem, context, useFaces);
            }
        } else {

            EditorEventLog.logSwapImageAndEmpty(
                    "DragImageState",
                    cacheItem.getAlbumInfo().getEventToken(),
                    sourceHolder,
                    targetHolder
            );

            // The empty container is kept in the tree and takes the image's old layout id, and its
            // old parent when the two parents differ.
            swapItems(targetHolder, sourceHolder, cacheItem);
        }

        // Each affected page is reported once: a source on page 3 and a target on page 5 give [3,
        // 5], while both on page 4 give [4].
        return new ArrayList<>(sourceHolder.getPageIndex() != targetHolder.getPageIndex() ?
                Arrays.asList(sourceHolder.getPageIndex(), targetHolder.getPageIndex()) :
                Arrays.asList(sourceHolder.getPageIndex()));
    }

    /*-------------------------------------------------------------------------------------------------*/

    public final ArrayList<Integer> moveImage(PageEditCacheItem cacheItem) {

        Loggy.debug("DragImageState", "moveImage");

        String sourceId = dragView.getDragId();
        String targetId;

        FlipItemHolder sourceHolder = FlipTreeUtils.findItemHolderInScope(cacheItem.getTreeData().getPages(), sourceId, isCover);
        if (sourceHolder == null) {
            Loggy.error("DragImageState", "moveImage: not found source image on " + (isCover ? "cover" : "page") + " - [" + sourceId + "]");

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (sourceHolder.getParentHolder().isLocked()) {
            Loggy.error("DragImageState", "moveImage: source region is locked - " + sourceHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (!(sourceHolder.getPageItem() instanceof FlipPageItemImage)) {
            Loggy.error("DragImageState", "moveImage: source is not an image - " + sourceHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        FlipItemHolder targetHolder;
        targetId = currentDrop.getDropId();
        // The target is a region item, so its own lock flag is checked rather than its parent's,
        // and it must be a FlipPageItemRegion.
        targetHolder = FlipTreeUtils.findItemHolderInScope(cacheItem.getTreeData().getPages(), targetId, isCover);
        if (targetHolder == null) {
            Loggy.error("DragImageState", "moveImage: not found target region on " + (isCover ? "cover" : "page") + " - [" + targetId + "]");

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (targetHolder.getPageItem().isLocked()) {
            Loggy.error("DragImageState", "moveImage: target region is locked - " + targetHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (!(targetHolder.getPageItem() instanceof FlipPageItemRegion)) {
            Loggy.error("DragImageState", "moveImage: target is not a region - " + targetHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        // Only a move across regions adds an image to the target, so only then must the target
        // have a layout for one more item. A region of 4 needs a layout for 5, or the drop is
        // refused before anything is removed.
        if (sourceHolder.getParentHolder() != targetHolder.getPageItem()) {
            ItemCounts counts = ItemCounts.forItem(targetHolder.getPageItem());
            if (!counts.addToTotal(1).hasMatchingLayout(cacheItem)) {
                Loggy.error("DragImageState", "moveImage: target region - no layout for:" + counts.addToTotal(1) + " - " + targetHolder);

                returnMovedView();
                parentDrop.addView(dragView);
                return null;
            }
        }

        // The removal flag is true exactly when the source parent has no layout for one item
        // fewer, e.g. a parent of 2 images with no one-image layout.
        ArrayList<FlipImageInfo> infos = FlipTreeUtils.removeImageInfos(sourceHolder.getParentHolder(),
                Collections.singletonList(sourceId), !ItemCounts.forItem(sourceHolder.getParentHolder()).addToTotal(-1).hasMatchingLayout(cacheItem),
                cacheItem.getTreeData().bookFolderIdSupplier(), cacheItem, context, useFaces, "DragImage.Move");

        // If nothing was extracted, the target is left unchanged, yet the page indexes are still
        // returned.
        if (!infos.isEmpty()) {
            // Across regions, the extracted infos are appended to the target region. A drop on the
            // image's own region removes the image and does not add it back here; its first info
            // is kept in pendingImage and only exposed through getPendingImage.
            if (sourceHolder.getParentHolder() != targetHolder.getPageItem()) {
                EditorEventLog.logMoveImageToPage(
                        "DragImageState",
                        cacheItem.getAlbumInfo().getEventToken(),
                        sourceHolder,
                        targetHolder);

                FlipTreeUtils.addPageItems(targetHolder.getPageItem(), infos, cacheItem, context, useFaces);
            } else {
                EditorEventLog.logMoveImageToStack(
                        "DragImageState",
                        cacheItem.getAlbumInfo().getEventToken(),
                        sourceHolder
                );
                pendingImage = infos.get(0);
            }
        }

        return new ArrayList<>(sourceHolder.getPageIndex() != targetHolder.getPageIndex() ?
                Arrays.asList(sourceHolder.getPageIndex(), targetHolder.getPageIndex()) :
                Arrays.asList(sourceHolder.getPageIndex()));
    }


    /*-------------------------------------------------------------------------------------------------*/

    /* The image view under the drag is moved from its container to the parent drop view.
     */
    public final void moveTargetView(DragView view, DropView dropView) {
        Loggy.debug("DragImageState", "moveTargetView");
        // Both fields are overwritten, so any earlier lifted view must be returned before this
        // call, or it could no longer be restored.
        movedView = view;
        movedParent = dropView;

        movedParent.removeView(movedView);
        this.parentDrop.addView(movedView);
    }

    @NonNull
    @Override
    public String toString() {
        return "{" +
                "super:" + super.toString() +
                " mMovedView: " + movedView +
                " mMovedParent: " + movedParent +
                " mParentItemsCount: " + mParentItemsCount +
                " }";
    }

    //  Put the moved image view back to its place.
    public final void returnMovedView() {
        Loggy.debug("DragImageState", "returnMovedView " + (movedView != null));
        // Does nothing when no view is lifted. Clearing both fields makes repeated calls from the
        // enter, exit, reset and failure paths harmless.
        if (movedView != null) {
            this.parentDrop.removeView(movedView);
            movedParent.addView(movedView);

            movedView = null;
            movedParent = null;
        }
    }

    public final ArrayList<Integer> swapImages(PageEditCacheItem cacheItem) {
        Loggy.debug("DragImageState", "swapImages");

        String sourceId = dragView.getDragId();
        String targetId;

        FlipItemHolder sourceHolder;
        // Both ends must be images in unlocked parents, found by id in the same cover or page
        // scope.
        sourceHolder = FlipTreeUtils.findItemHolderInScope(cacheItem.getTreeData().getPages(), sourceId, isCover);
        if (sourceHolder == null) {
            Loggy.error("DragImageState", "swapImages: not found source image on " + (isCover ? "cover" : "page") + " - [" + sourceId + "]");

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (sourceHolder.getParentHolder().isLocked()) {
            Loggy.error("DragImageState", "moveImage: source region is locked - " + sourceHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (!(sourceHolder.getPageItem() instanceof FlipPageItemImage)) {
            Loggy.error("DragImageState", "swapImages: source is not an image - " + sourceHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        FlipItemHolder targetHolder;
        targetId = currentDrop.getDropId();
        targetHolder = FlipTreeUtils.findItemHolderInScope(cacheItem.getTreeData().getPages(), targetId, this.isCover);
        if (targetHolder == null) {
            Loggy.error("DragImageState", "swapImages: not found target image on " + (isCover ? "cover" : "page") + " - [" + targetId + "]");

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (targetHolder.getParentHolder().isLocked()) {
            Loggy.error("DragImageState", "moveImage: target region is locked - " + targetHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        if (!(targetHolder.getPageItem() instanceof FlipPageItemImage)) {
            Loggy.error("DragImageState", "swapImages: target is not an image - " + targetHolder);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        // Dropping an image on itself counts as a failed drop: views are restored and null is
        // returned, with no event logged.
        if (TextUtils.equals(sourceId, targetId)) {
            Loggy.error("DragImageState", "swapImages: source & target are the same - " + sourceId);

            returnMovedView();
            parentDrop.addView(dragView);
            return null;
        }

        EditorEventLog.logSwapImages(
                "DragImageState",
                cacheItem.getAlbumInfo().getEventToken(),
                sourceHolder,
                targetHolder
        );

        // The target is passed first, in the same argument order that insertImage uses.
        swapItems(targetHolder, sourceHolder, cacheItem);

        return new ArrayList<>(sourceHolder.getPageIndex() != targetHolder.getPageIndex() ?
                Arrays.asList(sourceHolder.getPageIndex(), targetHolder.getPageIndex()) :
                Arrays.asList(sourceHolder.getPageIndex()));
    }

    public final void swapItems(FlipItemHolder firstHolder, FlipItemHolder secondHolder, PageEditSource cacheItem) {

        // Works for any two items, not only images; insertImage uses it to swap an image with an
        // empty container.
        FlipPageItem item1 = firstHolder.getPageItem();
        FlipPageItem item2 = secondHolder.getPageItem();
        FlipPageItem parent1 = firstHolder.getParentHolder();
        FlipPageItem parent2 = secondHolder.getParentHolder();

        // Each item takes the other's layout id, that is, its slot; within one parent this
        // exchange alone is the swap.
        int firstLayoutId = item1.getLayoutId();
        item1.setLayoutId(item2.getLayoutId());
        item2.setLayoutId(firstLayoutId);

        // Across parents, the items also exchange membership. Both removals happen before the
        // additions, so neither parent ever holds both items.
        if (parent1 != parent2) {
            parent1.removeItem(item1);
            parent2.removeItem(item2);
            parent1.addItem(item2);
            parent2.addItem(item1);
        }
        // The mask marks the two swapped items with 1 and every other item with 0 for
        // adjustRegion.
        final Function<FlipPageItem, Integer> mask1 = item -> item==item1 || item==item2 ? 1 : 0;

        // A shared parent is adjusted only once; separate parents are each adjusted.
        Iterable<FlipPageItem> parents = parent1 != parent2 ? Arrays.asList(parent1, parent2) :
                Collections.singletonList(parent1);
        parents.forEach(parent -> FlipTreeUtils.adjustRegion(parent, cacheItem, null, null,
                this.context, true, true, mask1, this.useFaces, true, "DragImage.Swap"));
    }
}
