/*
 * A RecyclerView holder that shows one page or a two-page spread in the page editor and keeps its
 * footers in the right state. The constructor finds the container, aspect-ratio layout, image
 * container and three footers, and sets each footer's drop view up as a page-number drop target
 * with a hidden border. bind clears the old content and cancels the old image load, stores the
 * page numbers and flags, then sizes the container and sets its aspect ratio. It then builds the
 * page content through PageLayoutConstructor and assigns drop ids. Last, updateFooters shows
 * either the single footer or the left/right pair and picks each one's mode through
 * updateSideFooter, updateSingleFooter and computeFooterMode.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.ViewIds;
import il.co.eltevik.view.PercentFrameLayoutExt2;
import il.co.eltevik.view.RatioRelativeLayout;

import recycler.BaseImageViewHolder;

public class PageEditViewHolder extends BaseImageViewHolder {
    /**
     * Prefix of cacheKey: page index 3 gives "z93#" followed by this holder's hash code.
     */
    public static final String keyPrefix = "z9";
    /**
     * When false, computeFooterMode reports EMPTY_CONTAINER for a side whose first item has an
     * empty child.
     */
    public boolean isEditable = false;

    public FrameLayout container;
    public RatioRelativeLayout ratioLayout;
    public PercentFrameLayoutExt2 imageContainer;
    public PageFooter leftFooter, rightFooter, singleFooter;
    /**
     * Set in bind; updateFooters reads leftPageNumber and rightPageNumber from these fields, and
     * updateSideFooter reads isCover.
     */
    public int pageIndex;
    public int leftPageNumber, rightPageNumber;
    public boolean isCover, isSpread;
    public String cacheKey;

    public PageEditViewHolder(View itemView, boolean editable) {
        super(itemView);
        isEditable = editable;

        container = itemView.findViewById(ViewIds.pageContainer);
        ratioLayout = itemView.findViewById(ViewIds.pageRatioLayout);
        imageContainer = itemView.findViewById(ViewIds.pageImageContainer);

        leftFooter = itemView.findViewById(ViewIds.pageFooterLeft);
        rightFooter = itemView.findViewById(ViewIds.pageFooterRight);
        singleFooter = itemView.findViewById(ViewIds.pageFooterSingle);

        // One color and width are loaded here and shared by all three drop views, and every border
        // starts hidden.
        final Resources resources = itemView.getContext().getResources();
        final int color = resources.getColor(ColorIds.pageDropBorder);
        final float borderWidth = resources.getDimension(DimenIds.pageDropBorderWidth);
        final DropView leftDropView = leftFooter.getDropView();
        leftDropView.setDropType(DropView.DropType.PAGE_NUMBER);
        leftDropView.setBorderColor(color);
        leftDropView.setBorderWidth(borderWidth);
        leftDropView.setBorderVisible(false);

        final DropView rightDropView = rightFooter.getDropView();
        rightDropView.setDropType(DropView.DropType.PAGE_NUMBER);
        rightDropView.setBorderColor(color);
        rightDropView.setBorderWidth(borderWidth);
        rightDropView.setBorderVisible(false);

        final DropView singleDropView = singleFooter.getDropView();
        singleDropView.setDropType(DropView.DropType.PAGE_NUMBER);
        singleDropView.setBorderColor(color);
        singleDropView.setBorderWidth(borderWidth);
        singleDropView.setBorderVisible(false);
    }

    public View getLeftFooter() {
        return leftFooter;
    }

    public View getRightFooter() {
        return rightFooter;
    }

    public View getSingleFooter() {
        return singleFooter;
    }

    public int getPageIndex() { return pageIndex;}

    public void bind(PageEditCacheItem cacheItem,
                     PageLayoutConstructor pageLayoutConstructor,
                     FlipPage page, int pageIndex, boolean showSingle,
                     boolean isSpread, boolean hasProlog, boolean hasEpilog,
                     boolean isLastPage, boolean isLeft, int flags,
                     boolean isSingle, int leftPageNumber, int rightPageNumber,
                     String leftDropId, String rightDropId, boolean wrapContent,
                     int maxItemsCount, DragState dragState,
                     PageLayoutConstructor.ItemClickListener clickListener,
                     boolean draggable, boolean lockLastTrashBox,
                     boolean isEditFrontCovers, boolean isEditBackCovers) {
        // The holder is recycled, so the previous page's views and pending image load are dropped
        // first; releaseImage must run before cacheKey is reassigned below, or the old tag is lost
        // and its load can no longer be cancelled.
        imageContainer.removeAllViews();
        releaseImage(pageLayoutConstructor);

        // These fields must be set before updateFooters runs, because it takes the page numbers
        // from the fields rather than from parameters.
        this.pageIndex = pageIndex;
        this.leftPageNumber = leftPageNumber;
        this.rightPageNumber = rightPageNumber;
        this.isCover = showSingle;
        this.isSpread = isSpread;

        ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
        if (wrapContent) {
            containerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        container.setLayoutParams(containerLayoutParams);
        // Including hashCode gives two holders bound to the same page index different tags, so
        // cancelling one holder's load leaves the other's alone.
        cacheKey = keyPrefix + pageIndex + '#' + this.hashCode();

        // A cover (showSingle) asks the page for its SPREAD area; other pages pass null to
        // getPageRect.
        BookPageMath.AreaKind areaKind = showSingle ? BookPageMath.AreaKind.SPREAD : null;

        final PageItemRect rect = page.getPageRect(areaKind);
        ratioLayout.setAspectRatio(rect.toSize().getAspectRatio(), 0);

        // The callback only logs failures; a successful load needs no extra work here.
        PageEditViewHolder holder = this;
        final PageLayoutConstructor.PageLayoutParams layoutParams =
                PageLayoutConstructor.PageLayoutParams.createEditable(
                        itemView.getContext(), cacheItem, isCover,
                        cacheKey, (isSuccess, drawable) -> {
                    if (!isSuccess) {
                        Loggy.error("PagesEditViewHolder", "onImageLoadError on page " + holder.pageIndex);
                        return;
                    }
                }, clickListener, !showSingle, true, false, dragState);

        // Items can be dragged only when dragging is allowed and the page is not shown as a cover.
        pageLayoutConstructor.createPageLayout(layoutParams,
                imageContainer, page, rect, flags, draggable && !showSingle);

        // The single footer takes rightDropId; leftDropId is used only in the two-footer
        // arrangement.
        if (isSingle) {
            singleFooter.getDropView().setDropId(rightDropId);
        } else {
            leftFooter.getDropView().setDropId(leftDropId);
            rightFooter.getDropView().setDropId(rightDropId);
        }

        updateFooters(page, pageIndex, isSingle, maxItemsCount, isSpread,
                isLeft, hasProlog, hasEpilog, isLastPage, lockLastTrashBox,
                isEditFrontCovers, isEditBackCovers, dragState);

        // Re-measures after the aspect ratio and content have changed.
        ratioLayout.requestLayout();
    }

    // Two-digit page label; empty for non-positive numbers
    public final String formatPageNumber(int pageNumber) {
        if (pageNumber > 0) {
            // For example, 7 becomes "07" and 12 stays "12", while 123 keeps all three digits.
            if (pageNumber <= 9) {
                return '0' + String.valueOf(pageNumber);
            } else {
                return String.valueOf(pageNumber);
            }
        }

        return "";
    }

    /**
     * Chooses the mode for one side footer. Page number 0 marks an unnumbered slot: the cover side
     * (isSingleItem equal to isLeft, not dragging) gets EDIT_COVER or EDIT_COVER_DISABLED. With
     * lockLastTrashBox set, an empty side on page index 1 with no prolog offers ADD_PROLOG, and an
     * empty last non-cover page with no epilog offers ADD_EPILOG. Each of these depends on its
     * editing flag and otherwise is INVISIBLE. Numbered pages go through computeFooterMode unless
     * a prolog or epilog exists.
     */
    public final void updateSideFooter(FlipPage page, int pageIndex,
                                  int maxItemsCount,
                                  PageFooter footer,
                                  int pageNumber,
                                  DragState dragState,
                                  boolean isDrawerDraggable,
                                  boolean isSingleItem,
                                  boolean isLeft,
                                  boolean hasProlog, boolean hasEpilog,
                                  boolean isLastPage, boolean lockLastTrashBox,
                                  boolean isEditFrontCovers, boolean isEditBackCovers) {
        PageFooter.Mode mode;
        if (pageNumber == 0) {
            FlipPageItem pageItem = FlipTreeUtils.findFirstItem(page, isLeft);
            if (isSingleItem == isLeft && isCover && dragState == null) {
                mode = isDrawerDraggable ? PageFooter.Mode.EDIT_COVER : PageFooter.Mode.EDIT_COVER_DISABLED;
            } else if (lockLastTrashBox && pageIndex == 1 && !hasProlog && pageItem == null) {
                mode = isEditFrontCovers ? PageFooter.Mode.ADD_PROLOG : PageFooter.Mode.INVISIBLE;
            } else if (lockLastTrashBox && isLastPage && !isCover && !hasEpilog && pageItem == null) {
                mode = isEditBackCovers ? PageFooter.Mode.ADD_EPILOG : PageFooter.Mode.INVISIBLE;
            } else {
                mode = PageFooter.Mode.INVISIBLE;
            }
        } else {
            // regular page
            if (lockLastTrashBox && (hasEpilog || hasProlog)) {
                FlipPageItem item = FlipTreeUtils.findFirstItem(page, isLeft);
                if (item == null) {
                    mode = PageFooter.Mode.INVISIBLE;
                } else if (item.getPageItems() == null) {
                    mode = hasEpilog ? PageFooter.Mode.EPILOG : PageFooter.Mode.PROLOG;
                } else {
                    mode = computeFooterMode(
                            page, pageIndex, maxItemsCount, isLeft, isEditBackCovers, dragState);
                }
            } else {
                mode = computeFooterMode(page, pageIndex, maxItemsCount, isLeft, isEditBackCovers, dragState);
            }
        }

        footer.applyMode(mode, maxItemsCount);

        // The page-number label is drawn only for modes that shouldShowPageNumber accepts.
        if (PageFooter.Mode.shouldShowPageNumber(mode)) {
            footer.showSingleLabel(formatPageNumber(pageNumber), isLeft);
        }
    }

    /**
     * Returns false when this holder is not bound by a PagesEditAdapter; otherwise the adapter's
     * dispatchPageAction decides.
     */
    public final boolean isShuffleAllowed (int pageIndex, boolean isLeft) {
        RecyclerView.Adapter adapter = getBindingAdapter();
        if (!(adapter instanceof PagesEditAdapter)) {
            return false;
        }

        PagesEditAdapter editAdapter = (PagesEditAdapter)adapter;
        return editAdapter.dispatchPageAction(pageIndex, isLeft);
    }

    /**
     * The checks run in a fixed order, so LOCKED and NONE take precedence over any drag state.
     * Outside a drag the footer offers EDIT_PAGE or SHUFFLE/DISABLED. During a drag, the drop
     * target shows DELETE and other sides show FULL or ADD by item count: with maxItems 4, a total
     * of 4 gives FULL and a total of 3 gives ADD.
     */
    public final PageFooter.Mode computeFooterMode(FlipPage page, int pageIndex, int maxItems, boolean isLeft, boolean isDrawerDraggable, DragState dragState) {
        PageLayoutConstructor.ItemState itemState = new PageLayoutConstructor.ItemState(FlipTreeUtils.findFirstItem(page, isLeft), dragState);
        if (itemState.hidden) {
            return PageFooter.Mode.LOCKED;
        }

        int nodesCount = itemState.treeInfo.total;
        if (nodesCount <= 0) return PageFooter.Mode.NONE;

        if (itemState.hasEmptyChild && !isEditable) {
            return PageFooter.Mode.EMPTY_CONTAINER;
        }

        if (dragState == null && isDrawerDraggable) {
            return PageFooter.Mode.EDIT_PAGE;
        } else if (dragState == null) {
            return isShuffleAllowed(pageIndex, isLeft) ? PageFooter.Mode.SHUFFLE : PageFooter.Mode.DISABLED;
        } else if (itemState.dragTarget) {
            return PageFooter.Mode.DELETE;
        } else if (nodesCount >= maxItems) {
            return PageFooter.Mode.FULL;
        } else {
            return PageFooter.Mode.ADD;
        }
    }

    /**
     * A prolog takes precedence over an epilog when lockLastTrashBox is set; otherwise the mode
     * comes from the first item on the right side (isLeft false). Both page numbers are shown side
     * by side.
     */
    public final void updateSingleFooter(FlipPage page,
                                    int pageIndex,
                                    int maxItemsCount,
                                    PageFooter footer,
                                    int leftPageNumber, int rightPageNumber,
                                    DragState dragState, boolean hasProlog,
                                    boolean hasEpilog, boolean isLastPage,
                                    boolean lockLastTrashBox, boolean isEditFrontCovers,
                                    boolean isEditBackCovers) {
        PageFooter.Mode mode;
        if (lockLastTrashBox && hasProlog) {
            mode = PageFooter.Mode.PROLOG;
        } else if (lockLastTrashBox && hasEpilog) {
            mode = PageFooter.Mode.EPILOG;
        } else {
            mode = computeFooterMode(page, pageIndex, maxItemsCount, false, isEditBackCovers, dragState);
        }

        footer.applyMode(mode, maxItemsCount);
        if (PageFooter.Mode.shouldShowPageNumber(mode)) {
            footer.showDualLabels(formatPageNumber(leftPageNumber), formatPageNumber(rightPageNumber));
        }
    }

    /**
     * Shows exactly one arrangement and sets the others to GONE. For each side, isDualPageSpread
     * is forwarded as the drawer-draggable flag and isLastOddPage as the single-item flag of
     * updateSideFooter.
     */
    public void updateFooters(FlipPage page,
                              int pageIndex,
                              boolean isSingleItem,
                              int maxItemsCount,
                              boolean isDualPageSpread,
                              boolean isLastOddPage,
                              boolean hasProlog,
                              boolean hasEpilog,
                              boolean isLastPage,
                              boolean lockLastTrashBox,
                              boolean isEditFrontCovers,
                              boolean isEditBackCovers,
                              DragState dragState) {
        if (isSingleItem) {
            updateSingleFooter(page, pageIndex, maxItemsCount, singleFooter, leftPageNumber, rightPageNumber,
                    dragState, hasProlog, hasEpilog, isLastPage, lockLastTrashBox,
                    isEditFrontCovers, isEditBackCovers);
            leftFooter.setMode(PageFooter.Mode.GONE);
            rightFooter.setMode(PageFooter.Mode.GONE);
        } else {
            updateSideFooter(page, pageIndex, maxItemsCount,leftFooter, leftPageNumber, dragState, isDualPageSpread,
                    isLastOddPage, true, hasProlog, hasEpilog, isLastPage, lockLastTrashBox,
                    isEditFrontCovers, isEditBackCovers);
            updateSideFooter(page, pageIndex, maxItemsCount,rightFooter, rightPageNumber, dragState, isDualPageSpread,
                    isLastOddPage, false, hasProlog, hasEpilog, isLastPage, lockLastTrashBox,
                    isEditFrontCovers, isEditBackCovers);
            singleFooter.setMode(PageFooter.Mode.GONE);
        }
    }

    /**
     * Cancels image loads tagged with the current key and clears it, so a second call does nothing
     * until bind sets a new key.
     */
    public void releaseImage(PageLayoutConstructor layoutConstructor) {
        if (cacheKey != null) {
            layoutConstructor.getImageLoader().cancelByTag(cacheKey);
            cacheKey = null;
        }
    }
}
