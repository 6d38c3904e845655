package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaFont;
import il.co.eltevik.lupagroupa.album_text_page.TextItem;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.text.TextSplitter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Utility methods for the {@link FlipPage} layout tree.
 * <p>
 * The regions and items all form a tree, so an input parameter is the root of a tree. Might be a
 * {@link FlipPage} or a {@link FlipPageItem}. It can even be a collection of roots.
 */
public class FlipTreeUtils
{
    /**
     * Items with isTextInLayout() true come first, then the rest in ascending layout id. Equal
     * keys compare as 0, and List.sort is stable, so such items keep their current order.
     */
    public final static Comparator<FlipPageItem> layoutOrder = (a, b) ->
    {
        int order = (a.isTextInLayout() ? 0 : 1) - (b.isTextInLayout() ? 0 : 1);

        if (order != 0)
            return order;

        order = a.getLayoutId() - b.getLayoutId();

        if (order != 0)
            return order;

        return 0;
    };

    public final static Function<FlipPageItem, Integer> returnOne = item -> 1;

    public final static Function<FlipPageItem, Integer> returnZero = item -> 0;

    public enum TraceScope
    {
        ALL,
        COVER,
        PAGES;

        public static TraceScope[] all()
        {
            return new TraceScope[]{ ALL, COVER, PAGES };
        }

        /**
         * Null or empty pages give an empty list, and a null scope counts as ALL.
         */
        public static List<FlipPage> scopedPages(TraceScope scope, List<FlipPage> pages)
        {
            if((null == pages) || pages.isEmpty())
                return Collections.emptyList();

            switch(null == scope ? ALL : scope)
            {
                case COVER: return Collections.singletonList(pages.get(0));
                // This is a view of pages from index 1, empty when only the cover exists.
                // Structural changes to pages invalidate it.
                case PAGES: return pages.subList(1, pages.size());
                default   : return pages;
            }
        }
    }

    /**
     * This is a sentinel. chooseTextAppearance returns this instance to mean the current
     * appearance stays, and callers compare with ==, so an equal but different instance would be
     * applied as a new appearance.
     */
    public final static FlipPageAppearance emptyAppearance = new FlipPageAppearance(false, null, null, null);

    public static class FlipItemHolder
    {
        public final FlipPageItem parentHolder;
        public final int itemIndex;
        public final FlipPageItem pageItem;
        public final int pageIndex;

        public FlipItemHolder(FlipPageItem parent, int index, FlipPageItem _item, int _pageIndex)
        {
            parentHolder = parent;
            itemIndex = index;
            pageItem = _item;
            pageIndex = _pageIndex;
        }

        /**
         * Returns null when the selection has no parent holder.
         */
        public static FlipItemHolder fromTrace(PageItemSource.PageItemVisitor.PageItemSelection selection)
        {
            FlipPageItem parent = selection.getLastItem();
            if (null == parent)
                return null;

            return new FlipItemHolder(parent, selection.index, selection.item, selection.count);
        }

        public int getPageIndex()
        {
            return pageIndex;
        }

        public FlipPageItem getPageItem()
        {
            return pageItem;
        }

        public FlipPageItem getParentHolder()
        {
            return parentHolder;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "{" +
                    " mPageItem: " + pageItem.toDebugString() +
                    " mParentHolder: " + parentHolder.toDebugString() +
                    " mPageIndex: " + pageIndex +
                    " ]";
        }
    }

    /**
     * The regions of a page: either one layflat region or a left and a right region.
     */
    public static class PageSlots
    {
        public final FlipPageItem leftItem;
        public final FlipPageItem rightItem;
        public final FlipPageItem layflatItem;
        public final FlipPage page;

        public PageSlots(FlipPage _page, FlipPageItem layFlatItem, FlipPageItem leftitem, FlipPageItem rightItem)
        {
            page = _page;
            this.layflatItem = layFlatItem;
            this.leftItem = leftitem;
            this.rightItem = rightItem;
        }

        /**
         * findFirstItem(page, true) yields the first region that is layflat or left. If it is
         * layflat the page counts as layflat; otherwise it is the left slot and
         * findFirstItem(page, false) gives the right one. Either slot may be null.
         */
        public static PageSlots forPage(FlipPage page)
        {
            FlipPageItem layFlatItem = findFirstItem(page, true);
            FlipPageItem rightItem = findFirstItem(page, false);

            if ((null != layFlatItem) && layFlatItem.isLayFlat())
            {
                return new PageSlots(page, layFlatItem, null, null);
            }

            return new PageSlots(page, null, layFlatItem, rightItem);
        }

        public boolean isLayflat()
        {
            return layflatItem != null;
        }

        public FlipPageAppearance getAppearance(PageEditSource source, String traceLabel)
        {
            if (isLayflat())
            {
                return FlipPageAppearance.ofLayflat(getBackgroundResource(layflatItem, source, traceLabel));
            }

            return FlipPageAppearance.ofLeftRight(getBackgroundResource(leftItem, source, traceLabel),
                    getBackgroundResource(rightItem, source, traceLabel));
        }

        /**
         * A layflat page yields only its layflat item. Otherwise the stream holds left then right,
         * swapped when invert is set; null slots are left out, so it has 0 to 2 items.
         */
        public Stream<FlipPageItem> streamItems(boolean invert)
        {
            if (isLayflat())
                return Stream.of(layflatItem);

            FlipPageItem left = invert ? rightItem : leftItem;
            FlipPageItem rght = invert ? leftItem : rightItem;
            ArrayList<FlipPageItem> items = new ArrayList<>();

            if (left != null)
                items.add(left);

            if (rght != null)
                items.add(rght);

            return items.stream();
        }
    }

    /**
     * Counts of the layout slots of a region, used to find matching layouts.
     */
    public static class ItemCounts
    {
        public final boolean layflat;
        public final int total;
        public final int text;

        public ItemCounts(boolean layflat, int total, int text)
        {
            this.layflat = layflat;
            this.total = total;
            this.text = text;
        }

        /**
         * A null item gives zero counts and not layflat.
         */
        public static ItemCounts forItem(FlipPageItem item)
        {
            return forLayouts(Optional.ofNullable(item).map(FlipPageItem::getPageItems).orElseGet(ArrayList::new),
                    (null != item) && item.isLayFlat());
        }

        /**
         * Only items with isTextInLayout() true count toward total, and text counts the
         * FlipPageItemText instances among them. A null list gives 0 and 0.
         */
        public static ItemCounts forLayouts(ArrayList<FlipPageItem> items, boolean layflat)
        {
            final int[] totalCount = {0};
            final int[] textCount = {0};

            Optional.ofNullable(items)
                    .orElseGet(ArrayList::new)
                    .stream()
                    .filter(FlipPageItem::isTextInLayout)
                    .forEach(item ->
                    {
                        totalCount[0]++;

                        if (item instanceof FlipPageItemText)
                            textCount[0]++;
                    });

            return new ItemCounts(layflat, totalCount[0], textCount[0]);
        }

        /**
         * ItemCounts is immutable; each modifier returns this when nothing changes. addText raises
         * total and text together, while withTotal leaves text unchanged.
         */
        public ItemCounts addText(int count)
        {
            if (count == 0)
                return this;

            return new ItemCounts(layflat, total + count, text + count);
        }

        public ItemCounts withTotal(int count)
        {
            if (count == total)
                return this;

            return new ItemCounts(layflat, count, text);
        }

        public ItemCounts addToTotal(int count)
        {
            if (count == 0)
                return this;

            return withTotal(total + count);
        }

        /**
         * The container count must be equal; text containers only need to be at least as many.
         * {total 3, text 1} matches a 3-container layout with 2 text containers, but not a
         * 4-container one.
         */
        public boolean matches(LayoutPageItem layout)
        {
            return (null != layout)
                    && (layout.isLayflat() == layflat)
                    && (layout.getPercentContainers().size() == total)
                    && (layout.getTextContainerCount() >= text);
        }

        /**
         * Returns the first match in the source's order.
         */
        public LayoutPageItem findMatchingLayout(PageEditSource source)
        {
            return source.getLayoutItems()
                    .stream()
                    .filter(this::matches)
                    .findFirst()
                    .orElse(null);
        }

        public ArrayList<LayoutPageItem> findMatchingLayouts(PageEditSource source)
        {
            return source.getLayoutItems()
                    .stream()
                    .filter(this::matches)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        public boolean hasMatchingLayout(PageEditSource source)
        {
            return findMatchingLayout(source) != null;
        }

        @NonNull
        @Override
        public String toString()
        {
            return "{" +
                    (layflat ? " layflat" : " regular") +
                    ", total: " + total +
                    ", text: " + text +
                    "}";
        }
    }

    public static class TracerContextPriv extends PageItemSource.PageItemVisitor.PageItemSelection
    {
        public enum Action
        {
            NOPE,
            REPLACE;

            public static Action[] all()
            {
                return new Action[]{ NOPE, REPLACE };
            }
        }

        public final PageItemSource.PageItemMatcher itemVisitor;
        public final PageItemSource.PageItemVisitor holderVisitor;
        public final ArrayList<FlipPageItem> parents;
        public boolean stop;
        public int treeIndex;
        public int level;
        public Action action;
        public FlipPageItem replacement;
        public boolean replaced;

        public TracerContextPriv(PageItemSource.PageItemMatcher itemVisitor, PageItemSource.PageItemVisitor holderVisitor,
                ArrayList<FlipPageItem> parents, int treeIndex)
        {
            this.itemVisitor = itemVisitor;
            this.holderVisitor = holderVisitor;
            this.parents = parents;
            this.treeIndex = treeIndex;
        }

        public static TracerContextPriv forItems(PageItemSource.PageItemMatcher visitor,
                ArrayList<FlipPageItem> parents, int treeIndex)
        {
            return new TracerContextPriv(visitor, null, parents, treeIndex);
        }

        public static TracerContextPriv forHolders(PageItemSource.PageItemVisitor visitor,
                ArrayList<FlipPageItem> parents, int treeIndex)
        {
            return new TracerContextPriv(null, visitor, parents, treeIndex);
        }

        /**
         * The selection's fields are set before the visitor runs. holderVisitor takes priority
         * over itemVisitor, and with neither the trace stops at the first item.
         */
        public void visit(FlipPageItem item, int idx)
        {
            this.item = item;
            index = idx;
            items = parents;
            count = treeIndex;

            action = Action.NOPE;
            replacement = null;
            replaced = false;

            if (null != holderVisitor)
            {
                stop = holderVisitor.visit(this);
            }
            else if (null != itemVisitor)
            {
                stop = itemVisitor.test(item, parents, treeIndex);
            }
            else
            {
                stop = true;
            }
        }

        @NonNull
        @Override
        public String toString()
        {
            return "{" +
                    " mParents: " + ((parents == null) ? "<null>" : "<cnt:" + parents.size() + ">") +
                    " mTreeIdx: " + treeIndex +
                    " mLevel:" + level +
                    " }";
        }
    }

    /**
     * Gets the list of unique ids of the {@link FlipPageItemImage} instances of type
     * {@link FlipPageItemImage#isImageLayer()}.
     *
     * @param pageList  the collection of {@link PageItemSource} instances to trace
     * @return          the list of unique image numbers
     */
    public static <T extends PageItemSource> ArrayList<Integer> collectImageNumbers(Collection<T> pageList)
    {
        final ArrayList<Integer> ff = new ArrayList<>();

        traceItems(pageList, (item, parents, treeIndex) ->
        {
            if (item instanceof FlipPageItemImage)
            {
                FlipPageItemImage image = (FlipPageItemImage) item;

                // Images with unique id 0 are skipped. Repeated ids are kept, in trace order.
                if (image.isImageLayer() && (image.getUniqueId() != 0))
                    ff.add(image.getUniqueId());
            }

            return false;
        });

        return ff;
    }

    /**
     * Locates the {@link FlipPageItem} with the passed id.
     *
     * @param pageList  the list of pages to find in
     * @param id        the id of the {@link FlipPageItem} to find
     * @param scope     which pages to look at
     * @return          a holder object if found
     */
    public static FlipItemHolder findItemHolder(List<FlipPage> pageList, String id, TraceScope scope)
    {
        // pageList must not be null. An empty list returns null without tracing.
        if (pageList.isEmpty())
            return null;

        final FlipItemHolder[] holder = new FlipItemHolder[1];

        // For PAGES, scopedPages drops the cover, so the trace starts at 1 to keep pageIndex the
        // position in the full list. With [cover, a, b], page a gets 1.
        traceHoldersAtLevel(TraceScope.scopedPages(scope, pageList), selection ->
        {
            FlipPageItem item = selection.item;

            // The assignment inside the condition means a match ends the trace only if fromTrace
            // yields a holder. A match without a parent holder leaves holder[0] null and the
            // search goes on. TextUtils.equals treats two nulls as equal, so a null id finds the
            // first item without an id.
            return TextUtils.equals(id, item.getId()) && (null != (holder[0] = FlipItemHolder.fromTrace(selection)));
        }, new ArrayList<>(), (scope != TraceScope.PAGES) ? 0 : 1);

        return holder[0];
    }

    public static FlipItemHolder findItemHolderInScope(List<FlipPage> pageList, String id, boolean isCover)
    {
        return findItemHolder(pageList, id, isCover ? FlipTreeUtils.TraceScope.COVER : FlipTreeUtils.TraceScope.PAGES);
    }

    /**
     * Finds the title item (a {@link FlipPageItemText} that is not part of the layout) of the given
     * region and optionally creates it.
     *
     * @param page        the page holding the region
     * @param item        the region to look in
     * @param forceCreate true if the title should be created when the region does not have one
     * @param numbered    true if a created title should get an id and be added to the region
     * @param idSupplier  supplies the id of an added title
     * @param source      the {@link PageEditSource} for resources and appearances
     * @param ctxt        context used when a new appearance is applied
     * @param traceLabel  label for logging
     * @return            the title item if found or created
     */
    public static FlipPageItemText getPageTitleItem(FlipPage page, FlipPageItem item, boolean forceCreate, boolean numbered, IntSupplier idSupplier, PageEditSource source, Context ctxt, String traceLabel)
    {
        if(null == item)
            return null;

        // The title is the first FlipPageItemText child with isTextInLayout() false; layout texts
        // are never titles.
        FlipPageItemText title = Optional.ofNullable(item.getPageItems()).orElseGet(ArrayList::new)
                .stream()
                .filter(cItem -> (cItem instanceof FlipPageItemText) && !cItem.isTextInLayout())
                .map(textItem -> (FlipPageItemText) textItem)
                .findFirst()
                .orElse(null);

        if(title != null)
        {
            return title;
        }

        if(!forceCreate)
            return null;

        PageSlots slots = PageSlots.forPage(page);
        FlipPageAppearance textAppearance = chooseTextAppearance(slots, item, source, traceLabel);
        if(textAppearance == null)
        {
            Loggy.error("FlipTreeUtils", "getPageTitleItem:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " cannot create - missing appearance\n"
                    + " - region: " + item.getId());

            return null;
        }

        // With emptyAppearance the region keeps its background, so the title's frame comes from
        // that resource. Otherwise it comes from the new appearance's resource for this region's
        // side.
        FlipPageResource resource = (textAppearance == emptyAppearance)
                ? getBackgroundResource(item, source, traceLabel)
                : getAppearanceResource(item, textAppearance);

        title = createPageTitle("Title", item, resource, source);

        if(title == null)
            return null;

        // Without numbered, the title is returned detached: it has no id, is not added, and no
        // appearance is applied.
        if(numbered)
        {
            title.setId(String.valueOf(idSupplier.getAsInt()));

            // now we can add it as child
            item.addItem(title);

            // add corresponding layflat or left/right appearance to new page
            if(textAppearance != emptyAppearance)
            {
                Loggy.error("FlipTreeUtils", "getPageTitleItem:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                        + " apply new appearance\n"
                        + " - region: " + item.getId() + "\n"
                        + " - appearance: " + textAppearance);

                // The appearance is applied after addItem, so its adjustRegion pass also gives
                // the new title its frame background, border and text box.
                applyPageAppearance(page, textAppearance, source, ctxt, true, traceLabel);
            }
        }
        return title;
    }

    /**
     * Finds the title item of the first matching region of the page and optionally creates it.
     *
     * @param page         the {@link FlipPage} to search
     * @param isLeft       passed to {@link #findFirstItem(FlipPage, boolean)} to choose the region
     * @param forceCreate  true if the title should be created when the region does not have one
     * @param addTitle     true if a created title should actually be added to the region
     * @param idSupplier   {@link IntSupplier} supplying the id of an added title
     * @return             the title item if found or created
     */
    public static FlipPageItemText getOrCreatePageTitle(FlipPage page, boolean isLeft, boolean forceCreate, boolean addTitle, IntSupplier idSupplier, PageEditSource source, Context ctxt)
    {
        return getPageTitleItem(page, findFirstItem(page, isLeft), forceCreate, addTitle, idSupplier, source, ctxt, null);
    }

    /**
     * Collects the path of parents leading to the given item, ending with the item itself.
     */
    public static ArrayList<FlipPageItem> collectItemPath(FlipPageItem emptyContainer, PageItemSource start)
    {
        ArrayList<FlipPageItem> itemPath = new ArrayList<>();

        // A fresh list is passed so the trace tracks parents. The path runs from the root down,
        // items are compared by identity, and the result is empty when the item is not found.
        traceItemsFrom(start, (item, parents, treeIndex) ->
        {
            if (item == emptyContainer)
            {
                itemPath.addAll(parents);
                itemPath.add(emptyContainer);
                return true;
            }

            return false;
        }, new ArrayList<>(), 0);

        return itemPath;
    }

    /**
     * Gets the layflat, left or right resource of the appearance, depending on the region.
     */
    public static FlipPageResource getAppearanceResource(FlipPageItem region, FlipPageAppearance appearance)
    {
        if ((null == region) || (null == appearance))
            return null;

        if (region.isLayFlat())
        {
            return appearance.getLayflat();
        }
        else if (region.isLeft())
        {
            return appearance.getLeft();
        }
        else
        {
            // A region that is neither layflat nor left is treated as right.
            return appearance.getRight();
        }
    }

    /**
     * Gets the {@link FlipPageResource} value of the background id of the given {@link FlipPageItem} instance.
     *
     * @param region          the {@link FlipPageItem} to retrieve the background resource for
     * @param source          the {@link PageEditSource} for page resources
     * @return                the background resource of the given {@link FlipPageItem}
     */
    public static FlipPageResource getBackgroundResource(FlipPageItem region, PageEditSource source, String traceLabel)
    {
        return source.findPageById(getBackgroundId(region));
    }

    /**
     * @param container the {@link FlipPageItem} whose background id is to be retrieved
     * @return          0 or the unique id of the background
     */
    public static int getBackgroundId(FlipPageItem container)
    {
        // Returns 0 when the container or its background is missing.
        return Optional.ofNullable(container)
                .map(FlipPageItem::getBackground)
                .map(FlipPageBackground::getUniqueId)
                .orElse(0);
    }

    /**
     * Gets the {@link LayoutPageItem} identified by the passed id.
     *
     * @param id             the layout id to find
     * @param layflat        the layflat flag the layout must have
     * @param fallBackLayout true if a placeholder layout should also be considered
     */
    public static LayoutPageItem findLayoutById(int id, boolean layflat, boolean fallBackLayout, PageEditSource source)
    {
        Stream<LayoutPageItem> layouts = source.getLayoutItems()
                .stream();

        if(fallBackLayout)
        {
            // The placeholder comes after all source layouts, so a source layout with the same id
            // and flag is found first.
            layouts = Stream.concat(layouts, Stream.of(LayoutPageItem.createPlaceholder(layflat)));
        }

        return layouts
                .filter(layout -> (layout.getLayoutId() == id) && (layout.isLayflat() == layflat))
                .findFirst()
                .orElse(null);
    }

    /**
     * @param item the {@link FlipPageItem} whose layout has to be found
     */
    public static LayoutPageItem findLayoutFor(FlipPageItem item, boolean fallBackToDummy, PageEditSource source)
    {
        return (null != item) ? findLayoutById(item.getLayoutId(), item.isLayFlat(), fallBackToDummy, source) : null;
    }

    /**
     * Checks the slots of the page and whether their current appearance supports text. If a new
     * appearance is needed, one is chosen at random from the text enabled appearances.
     * <p>
     * Be aware this function should only be called for adding text to a page
     *
     * @param slots     - all layflat/left/right slots of the page
     * @param item      - the item which should get a text slot
     * @param source    - information about all available appearances
     * @param traceLabel - information for logging
     * @return          - an appearance which can support a text slot at the given item OR we return empty appearance
     *                    (layflat and left/right can have different appearances!) OR we return null if there is no
     *                    text enabled appearance at all
     */
    public static FlipPageAppearance chooseTextAppearance(PageSlots slots, FlipPageItem item, PageEditSource source, final String traceLabel)
    {
        // A locked region counts as absent, so its resources never force a new appearance.
        Function<FlipPageItem, Boolean> hasContent = selected -> (null != selected) && !selected.isLocked();
        // A slot needs text support when it is the region getting the text or already holds a
        // title. getPageTitleItem with forceCreate false returns before it uses source, ctxt or
        // idSupplier, so the nulls passed here are allowed.
        Function<FlipPageItem, Boolean> applicable = selected -> (item == selected) || (null != getPageTitleItem(slots.page, selected, false, false, null, null, null, traceLabel));
        Function<FlipPageResource, Boolean> textSupport = resource -> (null != resource) && resource.hasTextFrames();
        FlipPageAppearance current = slots.getAppearance(source, traceLabel);
        ArrayList<FlipPageAppearance> appearances;

        if(slots.isLayflat())
        {
            boolean contentExists = hasContent.apply(slots.layflatItem);
            boolean itemReplacementExists = contentExists && applicable.apply(slots.layflatItem);
            boolean layflatTextSupport = textSupport.apply(current.getLayflat());

            // The layflat appearance is kept when no unlocked region needs text, or when the
            // current layflat resource already supports text.
            if (!itemReplacementExists || layflatTextSupport)
            {
                return FlipTreeUtils.emptyAppearance; // keep layflat appearance
            }

            appearances = source.streamAppearances(true)
                    .filter(appearance -> appearance.getLayflat().hasTextFrames())
                    .collect(Collectors.toCollection(ArrayList::new));

            if(appearances.isEmpty())
            {
                Loggy.error("FlipTreeUtils", "getTextEnabledAppearance:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) + " no text-enabled layflat appearance");
            }
        }
        else
        {
            boolean leftExists       = hasContent.apply(slots.leftItem);
            boolean leftApplicable   = leftExists && applicable.apply(slots.leftItem);
            boolean leftTextSupport  = textSupport.apply(current.getLeft());
            boolean rightExists      = hasContent.apply(slots.rightItem);
            boolean rightApplicable  = rightExists && applicable.apply(slots.rightItem);
            boolean rightTextSupport = textSupport.apply(current.getRight());
            // A side is checked when it needs no text or its current resource already supports
            // text. Only an unchecked side needs a new resource.
            boolean leftChecked      = !leftApplicable  || leftTextSupport;
            boolean rightChecked     = !rightApplicable || rightTextSupport;

            // If both sides are checked, nothing changes. Otherwise three searches run in turn,
            // each only if the previous one found nothing. First, keep the left resource group and
            // look for a text-supporting right side; this search is skipped when the left side
            // itself needs text. Second, the mirror for the right side. Third, any appearance that
            // gives text to every unchecked side. The filters call getLeft and
            // getRight without null checks, so every non-layflat appearance is expected to
            // have both.
            if (leftChecked && rightChecked)
            {
                // leave current appearance - no need to choose new one
                return FlipTreeUtils.emptyAppearance;
            }

            // left page fits: keep its resource group, look for text support on the right page
            if(!leftChecked || (appearances = source.streamAppearances(false)
                    .filter(appearance -> (!leftExists || (current.getLeft() == null || (appearance.getLeft().getUid() == current.getLeft().getUid())))
                            && appearance.getRight().hasTextFrames())
                    .collect(Collectors.toCollection(ArrayList::new))).isEmpty())
            {
                // right page fits: keep its resource group, look for text support on the left page
                if(!rightChecked || (appearances = source.streamAppearances(false)
                        .filter(appearance -> (!rightExists || (current.getRight() == null
                                || (appearance.getRight().getUid() == current.getRight().getUid())))
                                && appearance.getLeft().hasTextFrames())
                        .collect(Collectors.toCollection(ArrayList::new))).isEmpty())
                {
                    // choose new other appearance!
                    appearances = source.streamAppearances(false)
                            .filter(appearance -> (leftChecked || appearance.getLeft().hasTextFrames())
                                    && (rightChecked || appearance.getRight().hasTextFrames()))
                            .collect(Collectors.toCollection(ArrayList::new));

                    if(appearances.isEmpty())
                    {
                        Loggy.error("FlipTreeUtils", "getTextEnabledAppearance:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                                + " no text-enabled regular appearance"
                                + "\n - leftFit: " + leftChecked
                                + "\n - rightFit: " + rightChecked);
                    }
                }
            }
        }

        // (int)(Math.random() * size) picks an index from 0 to size - 1 with equal chance. null
        // means no appearance qualified.
        return appearances.isEmpty() ? null : appearances.get((int)(Math.random() * appearances.size()));
    }

    public static boolean hasEmptyContainer(FlipPage page)
    {
        return traceItemsOf(page, (item, parents, treeIndex) -> (item instanceof FlipPageItemEmptyContainer));
    }

    /**
     * Checks if the first matching region of the page has a title.
     *
     * @param page     the {@link FlipPage} instance to check for the title
     * @param isLeft   passed to {@link #findFirstItem(FlipPage, boolean)} to choose the region
     * @return         the existence of the title item
     */
    public static boolean hasPageTitle(FlipPage page, boolean isLeft)
    {
        // The flags passed here never create a title, so the null id supplier, source and context are not
        // used.
        return getOrCreatePageTitle(page, isLeft, false, false, null, null, null) != null;
    }

    /**
     * Moves the rectangle by the offsets of the items following the first one, each relative to
     * the size of its predecessor.
     */
    public static PageItemRect shrinkRectForItems(PageItemRect rect, List<FlipPageItem> items)
    {
        rect = new PageItemRect(rect);

        // With fewer than two items, the position stays as given. Width and height never change.
        if (items.size() > 1)
        {
            PageItemSize previousSize = new PageItemSize(items.get(0).getWidth(), items.get(0).getHeight());

            for (int index = 1; index < items.size(); ++index)
            {
                FlipPageItem item = items.get(index);
                // Each item's rect is relative to the size of the item before it.
                PageItemRect localRect = item.getPercentRect().toRect(previousSize);

                rect = new PageItemRect(rect.getX() - localRect.getX(), rect.getY() - localRect.getY(), rect.getWidth(), rect.getHeight());

                previousSize = new PageItemSize(item.getWidth(), item.getHeight());
            }
        }

        return rect;
    }

    /**
     * @param filterIt    whether to reduce the layouts to a single representative per base layout
     * @param layoutItem  used to determine the main layout id, if not null
     */
    public static ArrayList<LayoutPageItem> orderLayoutsById(ArrayList<LayoutPageItem> layoutList, boolean filterIt, int f_layoutId, LayoutPageItem layoutItem)
    {
        // Filtering runs only with filterIt and more than one layout. layoutItem's id takes
        // priority over f_layoutId.
        if (filterIt && (null != layoutList) && (layoutList.size() > 1))
        {
            final int layoutId = (null != layoutItem) ? layoutItem.getLayoutId() : f_layoutId;

            ArrayList<Integer> ids = new ArrayList<>();
            HashMap<Integer, Integer> newIds = new HashMap<>();
            final ArrayList<LayoutPageItem> layouts = layoutList;

            IntStream.range(0, layoutList.size()).forEach(counter ->
            {
                LayoutPageItem layout = layouts.get(counter);
                int baseLayoutId = layout.getBaseLayoutId();

                // Layouts with base id 0 are always kept.
                if (0 == baseLayoutId)
                {
                    ids.add(counter);
                    return;
                }
                else if (layout.getLayoutId() != layoutId)
                {
                    Integer previous = newIds.get(baseLayoutId);

                    if (null != previous)
                    {
                        if (layouts.get(previous).getLayoutId() == layoutId)
                            return;

                        if (layout.getLayoutId() != baseLayoutId)
                        {
                            layouts.get(previous).getLayoutId();
                            return;
                        }
                    }
                }

                // newIds keeps one index per base id; a later put replaces an earlier one.
                newIds.put(baseLayoutId, counter);
            });

            // The indices are sorted, so the kept layouts stay in their original order.
            layoutList = Stream.concat(ids.stream(), newIds.values().stream())
                    .sorted()
                    .map(layoutList::get)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        return layoutList;
    }

    /**
     * @param filterIt    whether to keep only the layouts sharing the base layout of the main layout
     * @param layoutItem  used to determine the main layout id, if not null
     */
    public static ArrayList<LayoutPageItem> filterLayoutsByRow(ArrayList<LayoutPageItem> layoutList, boolean filterIt, int f_layoutId, LayoutPageItem layoutItem)
    {
        if (filterIt && (null != layoutList) && (layoutList.size() > 1))
        {
            final int layoutId = (null != layoutItem) ? layoutItem.getLayoutId() : f_layoutId;

            LayoutPageItem layout = layoutList.stream()
                    .filter(item -> item.getLayoutId() == layoutId)
                    .findFirst()
                    .orElse(null);

            // If the main layout is not in the list, the list is returned unchanged.
            if (null == layout)
                return layoutList;

            final int baseId = layout.getBaseLayoutId();

            layoutList = layoutList.stream()
                    .filter(item -> item.getBaseLayoutId() == baseId)
                    .collect(Collectors.toCollection(ArrayList::new));
        }

        return layoutList;
    }

    public static ArrayList<FlipPageItem> removeItemFromParent(FlipPageItem empty, PageItemSource pageList)
    {
        ArrayList<FlipPageItem> parents = collectItemPath(empty, pageList);

        if (parents.size() > 0)
        {
            FlipPageItem parent;

            // A path of one means empty is a direct child of pageList. pageList is then used as
            // the parent when it is an item; otherwise the path is returned unchanged.
            if (parents.size() <= 1)
            {
                if (!(pageList instanceof FlipPageItem))
                    return parents;

                parent = (FlipPageItem) pageList;
            }
            else
            {
                // This is the item directly above empty in the path.
                parent = parents.get(parents.size() - 2);
            }

            parent.removeItem(empty);
        }

        return parents;
    }

    /**
     * Removes the items like {@link #removePageItems} and returns the image infos of the removed
     * {@link FlipPageItemImage} instances.
     */
    public static ArrayList<FlipImageInfo> removeImageInfos(FlipPageItem parent, Collection<String> ids, boolean cover, IntSupplier idSupplier, PageEditSource source, Context context, boolean canUseFaces, String traceLabel)
    {
        // Only the removed items that are image layers yield infos. Other images give null from
        // imageInfoOf and are dropped.
        return removePageItems(parent, ids, cover, idSupplier, source, context, canUseFaces, traceLabel)
                .stream()
                .filter(child -> child instanceof FlipPageItemImage)
                .map(FlipTreeUtils::imageInfoOf)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Removes the layout items with the ids contained in the String set from the passed
     * {@link FlipPageItem}.
     *
     * @param parent    the parent item containing the child items
     * @param ids       the set of ids to remove from the parent
     * @param cover     true if the removed items are replaced by {@link FlipPageItemEmptyContainer}
     *                  instances instead of changing the layout
     * @param idSupplier {@link IntSupplier} supplying the ids for the new empty containers
     * @param source    the {@link PageEditSource} to get layouts and resources
     * @param ctxt      context for adjusting text items
     * @param canUseFaces whether faces may be used for fitting the images
     * @return          the removed items
     */
    public static ArrayList<FlipPageItem> removePageItems(FlipPageItem parent, Collection<String> ids, boolean cover, IntSupplier idSupplier, PageEditSource source, Context ctxt, boolean canUseFaces, String traceLabel)
    {
        // A locked region is left untouched, and the result is an empty list.
        if (parent.isLocked())
        {
            Loggy.error("FlipTreeUtils", "removePageItems:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " getNextFolderId is required for replacement with empty");
            return new ArrayList<>();
        }

        // Cover mode needs idSupplier to number the empty containers it creates.
        if (cover && (null == idSupplier))
        {
            Loggy.error("FlipTreeUtils", "removePageItems:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) + " locked - id: " + parent.getId());
            return new ArrayList<>();
        }

        // The ids are copied, and each id is taken out of the copy at its first match. If two
        // children share an id, only the first is removed.
        final HashSet<String> set = Optional.ofNullable(ids).map(HashSet::new).orElseGet(HashSet::new);
        final ArrayList<FlipPageItem> destList = new ArrayList<>();
        final ArrayList<FlipPageItem> localList = Optional.ofNullable(parent.getPageItems())
                .orElseGet(ArrayList::new)
                .stream()
                .map(child ->
                {
                    // only items of the layout can be removed
                    if(child.isTextInLayout() && set.contains(Optional.ofNullable(child.getId()).orElse("")))
                    {
                        set.remove(child.getId());
                        destList.add(child);

                        if (!cover)
                            return null;

                        // In cover mode the removed item's slot is kept by an empty container
                        // built from it with a fresh id from idSupplier, so the layout stays as it is.
                        FlipPageItem empty = new FlipPageItemEmptyContainer(child);

                        empty.setId(String.valueOf(idSupplier.getAsInt()));

                        return empty;
                    }

                    return child;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));

        // If nothing matched, the region keeps its children and layout.
        if (destList.isEmpty())
            return new ArrayList<>();

        if (cover)
        {
            parent.setItems(localList);
            return destList;
        }

        // The new layout is the first one matching the counts of the remaining children.
        ItemCounts counts = ItemCounts.forLayouts(localList, parent.isLayFlat());
        LayoutPageItem findBest = counts.findMatchingLayout(source);

        if (null == findBest)
        {
            Loggy.error("FlipTreeUtils", "removePageItems:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " no layout for " + counts
                    + " id: " + parent.getId());
        }
        else
        {
            // Layout ids are moved onto localList before it becomes the region's children.
            transferLayoutIds(parent, localList, null, findBest, source, traceLabel);
        }

        // Children are replaced even when no layout was found. The remaining items then keep their
        // old layout ids and are not adjusted.
        parent.setItems(localList);

        if (null != findBest)
        {
            // returnOne refits every child to its new container.
            adjustRegion(parent, source, null, findBest, ctxt, true, true, returnOne, canUseFaces, false, null);
        }

        return destList;
    }

    /**
     * Finds the first image layer or empty container with the given id in the regions of the page
     * and replaces it with a new {@link FlipPageItemImage} built from the passed info.
     *
     * @param page        the {@link FlipPage} to replace the item in
     * @param fid         the id of the item to replace
     * @param pageInfo    the {@link FlipImageInfo} for the new {@link FlipPageItemImage}
     * @param albumImage  the album image used for fitting the crop position
     * @param canUseFaces whether faces may be used for fitting the crop position
     * @return            the new {@link FlipPageItemImage}, or null if nothing was replaced
     */
    public static FlipPageItemImage replaceImageItem(FlipPage page, String fid, FlipImageInfo pageInfo, AlbumImage albumImage, boolean canUseFaces)
    {
        boolean found = false;
        FlipPageItemImage replaced = null;

        // Regions are the children of the page's children, and only their direct children are
        // searched.
        for (FlipPageItem pageItem : page.getPageItems())
        {
            final ArrayList<FlipPageItem> children = pageItem.getPageItems();

            for (int index = 0; index < children.size(); ++index)
            {
                FlipPageItem subItem = children.get(index);

                // Only image layers and empty containers can be replaced.
                if (!(((subItem instanceof FlipPageItemImage) && ((FlipPageItemImage) subItem).isImageLayer()) || (subItem instanceof FlipPageItemEmptyContainer)))
                    continue;

                if(subItem.getId().equals(fid))
                    found = true;

                if(!found)
                    continue;

                // The passed info is modified: it takes the slot's id, and for an empty container
                // an alignment of 0, so the new item keeps the slot's id.
                pageInfo.setId(subItem.getId());

                // The crop is fitted to the slot's current width and height.
                final FlipImageCropPosition newPosition = fitSlotToInfo(pageInfo, subItem, albumImage, canUseFaces);

                if (subItem instanceof FlipPageItemEmptyContainer)
                    pageInfo.setAlignment(0);

                replaced = new FlipPageItemImage(pageInfo, newPosition, null, null, subItem);

                children.set(index, replaced);
                break;
            }

            // Only the first match is replaced. null is returned when no region holds the id.
            if (found)
                break;
        }

        return replaced;
    }

    /**
     * Switches the given region to the next matching {@link LayoutPageItem}, or only checks if
     * that is possible.
     *
     * @param region    the region to switch
     * @param checkOnly true to only check whether a switch is possible
     * @param adjust    true to restrict the layouts to those sharing the current base layout
     * @param remove    in check mode, true if a switch is also possible when the current layout
     *                  is not among the matching layouts
     * @param source    the {@link PageEditSource} holding the layouts
     * @param context   context for adjusting text items
     * @param canUseFaces passed to {@link #adjustRegion} for fitting the images
     * @param onLayoutChosen receives the chosen layout, if not null
     * @return          in check mode whether a switch is possible, otherwise whether the switch was done
     */
    public static boolean shuffleRegion(FlipPageItem region, boolean checkOnly, boolean adjust, boolean remove, PageEditSource source, Context context, boolean canUseFaces, Consumer<LayoutPageItem> onLayoutChosen, String traceLabel)
    {
        if (null == region)
        {
            // In check mode these failures are logged only when a trace label is given.
            if (!checkOnly || !TextUtils.isEmpty(traceLabel))
                Loggy.error("FlipTreeUtils", "shuffleRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                        + " no region");
            return false;
        }

        if (region.isLocked())
        {
            if (!checkOnly || !TextUtils.isEmpty(traceLabel))
                Loggy.error("FlipTreeUtils", "shuffleRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                        + " locked - id: " + region.getId());
            return false;
        }

        ItemCounts counts = ItemCounts.forItem(region);
        ArrayList<LayoutPageItem> matching = counts.findMatchingLayouts(source);

        // With adjust false, filterLayoutsByRow returns the matching layouts unchanged.
        final ArrayList<LayoutPageItem> layouts = filterLayoutsByRow(matching, adjust, region.getLayoutId(), null);

        if (layouts.size() <= 0)
        {
            if (!checkOnly || !TextUtils.isEmpty(traceLabel))
                Loggy.error("FlipTreeUtils", "shuffleRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) + " no layout for " + counts);
            return false;
        }

        final int currentIndex = IntStream.range(0, layouts.size())
                .filter(index -> layouts.get(index).getLayoutId() == region.getLayoutId())
                .findFirst()
                .orElse(-1);

        // In check mode a switch is possible when another layout exists, or, with remove, when the
        // current layout is not in the list, so choosing the first would change it.
        if(checkOnly)
            return (layouts.size() > 1) || (remove && (currentIndex < 0));
        else
        {
            // The next layout after the current one is chosen, wrapping around. A current layout
            // missing from the list (index -1) also yields the first. With three layouts, index 2
            // goes to 0 and index 0 goes to 1.
            LayoutPageItem select = ((currentIndex == (layouts.size() - 1)) ? layouts.get(0) : layouts.get(currentIndex + 1));

            if (null != onLayoutChosen)
            {
                onLayoutChosen.accept(select);
            }

            // Layout ids must be transferred first, because adjustRegion finds each child's
            // container by its layout id.
            transferLayoutIds(region, null, null, select, source, traceLabel);
            // With adjust, images get 6 (2 | 4) and are refitted only when invalid or resized.
            // Otherwise 1 refits every child.
            adjustRegion(region, source, null, select, context, true, true, (item) -> (adjust && (item instanceof FlipPageItemImage)) ? 6 : 1, canUseFaces, false, traceLabel);

            return true;
        }
    }

    /**
     * Starts the tree traversal.
     *
     * @param pageList  the roots of the trees to traverse
     * @param visitor   a {@link PageItemSource.PageItemMatcher} used for visiting all nodes in the tree
     * @return          true if the {@link PageItemSource.PageItemMatcher} returns true, false
     *  otherwise.
     */
    public static <T extends PageItemSource> boolean traceItems(Collection<T> pageList, PageItemSource.PageItemMatcher visitor)
    {
        return traceCollection(pageList, TracerContextPriv.forItems(visitor, null, 0));
    }


    /**
     * Adds new {@link FlipPageItemImage} instances to a region and switches it to a matching layout.
     *
     * @param region        the region that will contain the new items
     * @param pageInfos     collection of {@link FlipImageInfo} from which {@link FlipPageItemImage}
     *                      are to be generated
     * @param source        the {@link PageEditSource} containing layouts and resources
     * @param ctx           context for adjusting text items
     * @param canUseFaces   whether faces may be used for fitting the images
     */
    public static void addPageItems(FlipPageItem region, Collection<FlipImageInfo> pageInfos, PageEditSource source, Context ctx, boolean canUseFaces)
    {
        if(region.isLocked())
        {
            Loggy.error("FlipTreeUtils", "addPageItems: locked fid: " + region.getId());
            return;
        }

        ArrayList<FlipPageItem> items = new ArrayList<>();

        for(FlipImageInfo info : pageInfos)
        {
            // The images are created without a slot. Their size and crop are set later by
            // adjustRegion with returnOne.
            FlipPageItem item = createPageImageItem(info, null, source, false, false, canUseFaces, "addPageItems");

            items.add(item);
        }

        ArrayList<FlipPageItem> children = region.getPageItems();

        // The items created above are discarded when the region has no children list.
        if(children == null)
            return;

        // The counts are the current layout items plus the new images; two items plus one image
        // look for a 3-container layout.
        ItemCounts counts = ItemCounts.forItem(region).addToTotal(pageInfos.size());
        LayoutPageItem newLayout = counts.findMatchingLayout(source);

        if (null == newLayout)
        {
            Loggy.error("FlipTreeUtils", "addPageItems: no layout for " + counts);
            return;
        }

        // The new items are passed separately, so they get containers before they are added to the
        // children.
        transferLayoutIds(region, null, items, newLayout, source, "addPageItems");

        children.addAll(items);
        // Sorting keeps the layout items first, in layout id order.
        children.sort(layoutOrder);

        region.setItems(children);

        adjustRegion(region, source, null, newLayout, ctx, true, true, returnOne, canUseFaces, false, null);
    }

    /**
     * Starts the tree traversal, tracking the parents of the visited nodes.
     *
     * @param pageList      the roots of the trees to traverse
     * @param visitor       a {@link PageItemSource.PageItemMatcher} used for visiting all nodes in the tree
     * @param parents       the list receiving the parents of the visited node
     * @return              true if the {@link PageItemSource.PageItemMatcher} returns true, false
     *                      otherwise.
     */
    public static <T extends PageItemSource> boolean traceItemsWithParents(Collection<T> pageList, PageItemSource.PageItemMatcher visitor, ArrayList<FlipPageItem> parents)
    {
        return traceCollection(pageList, TracerContextPriv.forItems(visitor, parents, 0));
    }

    /**
     * Adds a text item to the layout of a region, moving the existing layout items to the other
     * containers of the layout.
     *
     * @param text          the text item to add
     * @param page          the page holding the region
     * @param region        the region
     * @param layout        the new layout of the region
     * @param source        the {@link PageEditSource} holding resources and appearances
     * @param context       context for adjusting text items
     * @param canUseFaces   passed to {@link #adjustRegion} for fitting the images
     * @param idSupplier    supplies the id of the new text item
     */
    public static boolean addTextInLayoutToRegion(FlipPageItemText text, FlipPage page, FlipPageItem region, LayoutPageItem layout, PageEditSource source, Context context, boolean canUseFaces, IntSupplier idSupplier, String traceLabel)
    {
        PageSlots slots = PageSlots.forPage(page);
        // The appearance is chosen as for titles; emptyAppearance means the current appearance
        // stays.
        FlipPageAppearance oldAppearance = chooseTextAppearance(slots, region, source, traceLabel);

        if(oldAppearance == null)
        {
            Loggy.error("FlipTreeUtils", "addTextInLayoutToRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " cannot add - missing appearance\n"
                    + " - region: " + region.getId());
            return false;
        }

        // get available containers in layout except the one of the newly added text
        List<PageItemPercentRectContainer> containers = layout.getPercentContainers().stream()
                .filter(container -> container.getId() != text.getLayoutId())
                .collect(Collectors.toCollection(ArrayList::new));

        // get the layout items of the region
        List<FlipPageItem> children = Optional.ofNullable(region.getPageItems())
                .orElseGet(ArrayList::new)
                .stream()
                .filter(FlipPageItem::isTextInLayout)
                .collect(Collectors.toCollection(ArrayList::new));

        // The text's layout id must already name a container of layout. The other containers must
        // match the region's layout items one to one, for example a 4-container layout for a
        // region with 3 items.
        if(containers.size() != children.size())
        {
            Loggy.error("FlipTreeUtils", "addTextInLayoutToRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " layout(" + layout.getLayoutId() + ") has " + layout.getPercentContainers().size()
                    + " items but it needs " + (children.size() + 1) + " for region " + region.getId());

            return false;
        }

        // attach old items to the remaining containers
        IntStream.range(0, children.size()).forEach(counter ->children.get(counter).setLayoutId(containers.get(counter).getId()));

        // now we can add it as child
        region.addItem(text);

        // The new text gets its id after it has been added as a child.
        text.setId(String.valueOf(idSupplier.getAsInt()));

        if(oldAppearance != emptyAppearance)
        {
            Loggy.error("FlipTreeUtils", "addTextInLayoutToRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " apply new appearance\n"
                    + " - region: " + region.getId() + "\n"
                    + " - appearance: " + oldAppearance);

            applyPageAppearance(page, oldAppearance, source, context, true, traceLabel);
        }

        // The second-to-last flag is true here, so adjustRegion sorts the children into
        // layoutOrder afterwards.
        adjustRegion(region, source, null, layout, context, true, true, returnOne, canUseFaces, true, traceLabel);

        return true;
    }

    /**
     * Starts the tree traversal.
     *
     * @param pageList      the roots of the trees to traverse
     * @param visitor       a {@link PageItemSource.PageItemVisitor} used for visiting all nodes in the tree
     * @param parents       the list receiving the parents of the visited node
     * @return              true if the {@link PageItemSource.PageItemVisitor} returns true, false
     *                      otherwise.
     */
    public static <T extends PageItemSource> boolean traceHolders(Collection<T> pageList, PageItemSource.PageItemVisitor visitor, ArrayList<FlipPageItem> parents)
    {
        return traceCollection(pageList, TracerContextPriv.forHolders(visitor, parents, 0));
    }

    /**
     * Scans all children of the given {@link FlipPageItem}, adjusting their sizes and resources
     * and, depending on the flags returned by refitFlags, refitting images and texts.
     *
     * @param item            the region whose children might be adjusted
     * @param source          the {@link PageEditSource} holding the meta data
     * @param resource        the resource to adjust the children to; the region's background resource if null
     * @param layout          the layout to adjust the children to; the region's layout if null
     * @param context         context for fitting text items
     * @param adjustSize      true to adjust the positions and sizes of the layout items
     * @param adjustResource  true to adjust borders, backgrounds and text boxes
     * @param refitFlags      returns flags per child: 1 always refit, 2 refit invalid images,
     *                        4 refit if the size changed
     * @param canUseFaces     whether faces may be used for fitting images
     * @param sortChildren    true to sort the children afterwards
     */
    public static void adjustRegion(FlipPageItem item, PageEditSource source, FlipPageResource resource, LayoutPageItem layout, Context context, boolean adjustSize, boolean adjustResource, Function<FlipPageItem, Integer> refitFlags, boolean canUseFaces, boolean sortChildren, String traceLabel)
    {
        if((null == item))
        {
            Loggy.error("FlipTreeUtils", "adjustRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) + " no region");
            return;
        }

        if(item.isLocked())
        {
            Loggy.error("FlipTreeUtils", "adjustRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " locked - fid: " + item.getId());
            return;
        }

        // An explicit layout wins; otherwise the region's own layout is used, falling back to a
        // placeholder. A missing layout is only logged, and sizes are then left alone.
        final LayoutPageItem layoutItem = (null != layout)
                ? layout
                : findLayoutFor(item, true, source);

        if (null == layoutItem)
        {
            Loggy.error("FlipTreeUtils", "adjustRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                    + " missing layout - fid: " + item.getId() + " - lid: " + item.getLayoutId());
        }

        // Without an explicit resource, the region's background resource is used. If there is
        // none, the resource pass below is skipped.
        if(resource == null)
        {
            resource = getBackgroundResource(item, source, traceLabel);

            if(adjustResource && (resource == null))
            {
                if(item.getBackground() == null)
                {
                    Loggy.error("FlipTreeUtils", "adjustRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) + " no background - fid: " + item.getId());
                }
                else
                {
                    Loggy.error("FlipTreeUtils", "adjustRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                            + " no resource#" + item.getBackground().getUniqueId() + " - fid: " + item.getId());
                }
            }
        }

        final PageItemSize parentSize = item.getSize();
        final LayoutPageItem f_layout = layoutItem;
        final FlipPageResource f_resource = resource;

        item.getPageItems()
                .forEach(child ->
                {
                    boolean newPos = false;
                    boolean sizeChanged = false;

                    // Only layout items with a container in the layout are resized. The child
                    // takes the container's percent rect, and its pixel size follows from the
                    // region's size. sizeChanged is computed before the values are overwritten.
                    if (adjustSize && (f_layout != null) && (child.isTextInLayout()))
                    {
                        final PageItemPercentRectContainer container = f_layout.findContainerById(child.getLayoutId());

                        if (container != null)
                        {
                            PageItemPercentRect percentRect = container.getRect();
                            PageItemSize pixelSize = percentRect.toRect(parentSize).toSize();

                            sizeChanged = (child.getWidth() != pixelSize.getWidth()) || (child.getHeight() != pixelSize.getHeight());
                            child.setPercentRect(percentRect);
                            child.setSize(pixelSize);

                            newPos = true;
                        }

                        if (child instanceof FlipPageItemImage)
                        {
                            FlipPageItemImage image = (FlipPageItemImage) child;
                            FlipPageText imageText = image.getImageText();

                            if (imageText != null)
                            {
                                imageText.setAttrs(imageText.getAttrs().withVertAlign(vertAlignFor(f_layout)));
                            }
                        }
                    }

                    if (adjustResource && (f_resource != null))
                    {
                        if (child instanceof FlipPageItemImage)
                        {
                            FlipPageItemImage image = (FlipPageItemImage) child;

                            child.setBorder(borderForLayout(f_resource.getFirstImageFrame().getBorderContainer(), f_layout));

                            if ((image.getImageText() != null) || (null != image.getImageTextBox()))
                                image.setImageTextBox(textBoxFor(f_resource, f_layout));

                            newPos = true;
                        }
                        else if ((child instanceof FlipPageItemText) && !f_resource.getTextFrames().isEmpty())
                        {
                            FlipPageResource.FrameResource frame = f_resource.getTextFrames().get(0);
                            FlipPageItemText text = ((FlipPageItemText) child);

                            child.setBackground(frame.getTextBackground());
                            child.setBorder(frame.getBorderTextContainer());
                            text.setTextBox(frame.getTextBox());

                            newPos = true;
                        }
                    }

                    // Every child that got new geometry or resources also gets the source's
                    // current font resources.
                    if (newPos)
                        child.applyLayout(source.getFontResources());

                    boolean updateImage = false;
                    int flags = Optional.ofNullable(refitFlags).map(func -> func.apply(child))
                            .orElse(0);

                    // Flag bits: 1 refits always, 4 refits only if the size changed, and 2 refits
                    // only images that fail validateImage. For example, 6 refits an image only if
                    // it is invalid or resized, and 0 refits nothing.
                    if ((flags != 0))
                    {
                        if( ((flags & 1) != 0) // force this item regardless of changes
                                || ((flags & 4) != 0) && sizeChanged
                                || (child instanceof FlipPageItemImage) && ((flags & 2)!= 0) && !((FlipPageItemImage) child).validateImage(null, false))
                        {
                            updateImage = true;
                        }
                    }

                    if (!updateImage)
                        return;

                    // The crop is fitted after the size pass, so it uses the child's new width and
                    // height. The alignment is reset to 0.
                    if (child instanceof FlipPageItemImage)
                    {
                        final FlipPageItemImage view = (FlipPageItemImage) child;
                        final AlbumImage album = source.getAlbumImage(view.getUniqueId());

                        view.setCropPercentRect(fitImageToItem(view, view, album, canUseFaces, (traceLabel != null) ? traceLabel + "#" + child.getId() + "/" + view.getUniqueId() : null));
                        view.setAlign(0);
                    }
                    else if (child instanceof FlipPageItemText)
                    {
                        FlipPageItemText text = (FlipPageItemText) child;

                        // Only layout texts with non-empty content are refitted; titles never are.
                        // A return inside this lambda skips only the current child.
                        if (child.isTextInLayout() && !Optional.ofNullable(text.getContent()).map(FlipPageText::getText).orElse("").isEmpty())
                        {
                            if (null == context)
                            {
                                Loggy.error("FlipTreeUtils", "adjustRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) + " cannot fit text slot without context - fid; " + child.getId());
                                return;
                            }

                            PageItemPercentRectContainer.TextAttrs attrs = Optional.ofNullable(f_layout)
                                    .map(l_value -> l_value.findContainerById(child.getLayoutId()))
                                    .map(PageItemPercentRectContainer::getTextAttrs)
                                    .orElse(null);

                            if (null == attrs)
                            {
                                Loggy.error("FlipTreeUtils", "adjustRegion:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                                        + " cannot get text attributes - fid; " + child.getId());
                                return;
                            }

                            String modifiedText = fitTextToAttrs(text.getContent(), attrs, source, context);

                            if (!TextUtils.equals(modifiedText, text.getContent().getText()))
                            {
                                text.getContent().setText(modifiedText);
                            }
                        }
                    }
                });

        // Children are sorted into layoutOrder only when sortChildren is set.
        if (sortChildren && (null != item.getPageItems()))
        {
            ArrayList<FlipPageItem> children = item.getPageItems();

            children.sort(layoutOrder);
            item.setItems(children);
        }

        // The layout id is stored only for an explicitly passed layout. A layout looked up here
        // leaves the region's id as it was.
        if (null != layout)
        {
            item.setLayoutId(layout.getLayoutId());
        }
    }

    /**
     * Starts the tree traversal.
     *
     * @param pageList  the roots of the trees to traverse
     * @param visitor   a {@link PageItemSource.PageItemVisitor} used for visiting all nodes in the tree
     * @param level     the tree index of the first root
     * @return          true if the {@link PageItemSource.PageItemVisitor} returns true, false
     *  otherwise.
     */
    public static <T extends PageItemSource> boolean traceHoldersAtLevel(Collection<T> pageList, PageItemSource.PageItemVisitor visitor, ArrayList<FlipPageItem> parents, int level)
    {
        return traceCollection(pageList, TracerContextPriv.forHolders(visitor, parents, level));
    }

    /**
     * Applies the appearance to the regions of the page.
     *
     * @param adjust       true to also adjust the regions to the new resources
     * @param traceLabel   label for logging
     */
    public static void applyPageAppearance(FlipPage page, FlipPageAppearance appearance, PageEditSource source, Context context, boolean adjust, final String traceLabel)
    {
        applyAppearance(PageSlots.forPage(page), appearance, source, context, adjust, traceLabel);
    }

    /**
     * Visits all items of the tree calling the given {@link PageItemSource.PageItemMatcher}.
     * <p>
     * Processing the tree will be stopped when the visitor returns true.
     *
     * @param pageList      the root item of the tree to traverse
     * @param visitor       the {@link PageItemSource.PageItemMatcher}
     * @return              true if the visitor stopped the traversal
     */
    public static boolean traceItemsOf(PageItemSource pageList, PageItemSource.PageItemMatcher visitor)
    {
        return traceItemTree(pageList, TracerContextPriv.forItems(visitor, null, 0));
    }

    /**
     * Applies the layflat or left/right resources of the appearance to the slots.
     *
     * @param slots      slots of the page
     * @param appearance appearance to apply
     * @param adjust     true to also adjust the regions to the new resources
     * @param traceLabel label for logging
     */
    public static void applyAppearance(PageSlots slots, FlipPageAppearance appearance, PageEditSource source, Context context, boolean adjust, String traceLabel)
    {
        // A layflat appearance needs a layflat page. A left/right appearance on a layflat page
        // finds no left or right slot and changes nothing.
        if(appearance.isLayflat())
        {
            if(!slots.isLayflat())
            {
                Loggy.error("FlipTreeUtils", "applyPageAppearance:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                        + " no layflat region");
                return;
            }

            applyRegionAppearance(slots.layflatItem, appearance.getLayflat(), source, context, adjust, traceLabel);
        }
        else
        {
            FlipPageItem item = slots.leftItem;

            if(item != null)
            {
                applyRegionAppearance(item, appearance.getLeft(), source, context, adjust, traceLabel);
            }

            item = slots.rightItem;

            if(item != null)
            {
                applyRegionAppearance(item, appearance.getRight(), source, context, adjust, traceLabel);
            }
        }
    }

    /**
     * Visits all items of the tree calling the given {@link PageItemSource.PageItemMatcher}.
     * <p>
     * Processing the tree will be stopped when the visitor returns true.
     *
     * @param pageList      the root item of the tree to traverse
     * @param visitor       the {@link PageItemSource.PageItemMatcher}
     * @return              true if the visitor stopped the traversal
     */
    public static boolean traceItemsFrom(PageItemSource pageList, PageItemSource.PageItemMatcher visitor, ArrayList<FlipPageItem> parents, int level)
    {
        return traceItemTree(pageList, TracerContextPriv.forItems(visitor, parents, level));
    }

    /**
     * Applies the resource to the region.
     *
     * @param adjust      true to also adjust the region to the new resource
     * @param traceLabel  label for logging
     */
    public static void applyRegionAppearance(FlipPageItem region, FlipPageResource resource, PageEditSource source, Context context, boolean adjust, String traceLabel)
    {
        if(region == null)
            return;

        if (region.isLocked())
        {
            Loggy.error("FlipTreeUtils", "applyRegionAppearance:" + FlipPageItem.CheckValidOption.format(traceLabel, true, true)
                    + "do not touch locked - fid; " + region.getId());
            return;
        }

        // resource must not be null.
        region.setBackground(resource.getBackground());
        region.setBorder(resource.getFirstImageFrame().getBorderRegion());

        // adjustSize false with returnZero updates only the resources and refits nothing.
        if (adjust)
            adjustRegion(region, source, resource, null, context, false, true, returnZero, false, false, traceLabel);
    }

    /**
     * Visits all items of the tree calling the given {@link PageItemSource.PageItemVisitor}.
     * <p>
     * Processing the tree will be stopped when the visitor returns true.
     *
     * @param pageList      the root item of the tree to traverse
     * @param visitor       the {@link PageItemSource.PageItemVisitor}
     * @return              true if the visitor stopped the traversal
     */
    public static boolean traceHoldersFrom(PageItemSource pageList, PageItemSource.PageItemVisitor visitor, ArrayList<FlipPageItem> parents, int level)
    {
        return traceItemTree(pageList, TracerContextPriv.forHolders(visitor, parents, level));
    }

    /**
     * Visits each node in the tree and tests its validity using the given options map.
     *
     * @param list           the root nodes to trace
     * @param onlyFirstError a boolean flag indicating that tracing has to stop after finding
     *                      the first invalid {@link FlipPageItem}
     * @param checkOptions  the check options to validate each {@link FlipPageItem} with
     * @return              the list of invalid {@link FlipPageItem} instances, if
     *  onlyFirstError is true, a maximum of one invalid item is returned
     */
    public static <T extends PageItemSource> ArrayList<FlipPageItem> collectItemsMatching(Collection<T> list, boolean onlyFirstError, final Map<FlipPageItem.CheckValidOption, Object> checkOptions)
    {
        final ArrayList<FlipPageItem> ff = new ArrayList<>();
        final ArrayList<FlipPageItem> parents = new ArrayList<>();

        traceHolders(list, item ->
        {
            if (!item.item.checkValid(checkOptions))
            {
                ff.add(item.item);

                // Returning onlyFirstError ends the trace after the first invalid item when it is
                // set.
                return onlyFirstError;
            }

            return false;
        }, parents);

        return ff;
    }

    /**
     * Assigns the containers of the new layout to the layout items of the region.
     *
     * @param region      the region
     * @param currentItems the current layout items; the region's children if null
     * @param addedItems  items that are about to be added, may be null
     * @param layout      the new layout
     * @param traceLabel  A label to identify a specific action for logging
     */
    public static void transferLayoutIds(FlipPageItem region, List<FlipPageItem> currentItems, List<FlipPageItem> addedItems, LayoutPageItem layout, PageEditSource source, String traceLabel)
    {
        ArrayList<FlipPageItem> oldChildren = Optional.ofNullable((currentItems == null) ? region.getPageItems() : currentItems)
                .orElseGet(ArrayList::new)
                .stream()
                .filter(FlipPageItem::isTextInLayout)
                .collect(Collectors.toCollection(ArrayList::new));

        int oldChildrenCount = oldChildren.size();

        ArrayList<FlipPageItem> newChildren = Optional.ofNullable(addedItems)
                .orElseGet(ArrayList::new)
                .stream()
                .filter(FlipPageItem::isTextInLayout)
                .collect(Collectors.toCollection(ArrayList::new));

        int newChildrenCount = newChildren.size();

        ArrayList<FlipPageItem> combined = new ArrayList<>(oldChildren);

        combined.addAll(newChildren);

        ArrayList<FlipPageItem> oldOnly = combined.stream()
                .filter(child -> child instanceof FlipPageItemText)
                .collect(Collectors.toCollection(ArrayList::new));

        // The count now means the number of FlipPageItemText entries among the old and new layout
        // items.
        newChildrenCount = oldOnly.size();
        Map<Integer, PageItemPercentRectContainer> containers = layout.getContainerMap();

        if (newChildrenCount > 0)
        {
            // A single text always goes to the new layout's default text container. If the layout
            // has none, the text falls through to step 3 like any other item.
            if (newChildrenCount == 1)
            {
                PageItemPercentRectContainer container = layout.getDefaultTextContainer();

                if (null == container)
                {
                    Loggy.error("FlipTreeUtils", "transferLayoutIds:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                            + " no text in new layout"
                            + "\n- fid: " + region.getId()
                            + "\n- new.layout: " + layout.getLayoutId());
                }
                else
                {
                    FlipPageItem text = oldOnly.get(0);

                    text.setLayoutId(container.getId());
                    combined.remove(text);
                    oldOnly.remove(text);
                    containers.remove(container.getId());
                }
            }
            else
            {
                // With several texts, the one in the current layout's default text container keeps
                // that role in the new layout. The current layout is looked up without a
                // placeholder fallback.
                LayoutPageItem current = findLayoutFor(region, false, source);
                PageItemPercentRectContainer container = (current == null) ? null : current.getDefaultTextContainer();

                if(container != null)
                {
                    FlipPageItem currentItem = oldChildren.stream()
                            .filter(child -> child.getLayoutId() == container.getId())
                            .filter(child -> (child instanceof FlipPageItemText))
                            .findFirst()
                            .orElse(null);

                    if(currentItem != null)
                    {
                        PageItemPercentRectContainer newContainer = layout.getDefaultTextContainer();

                        if (null == newContainer)
                        {
                            Loggy.error("FlipTreeUtils", "transferLayoutIds:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                                    + " no text in new layout"
                                    + "\n- fid: " + region.getId()
                                    + "\n- new.layout: " + layout.getLayoutId());
                        }
                        else
                        {
                            // 1. the text of the old default text container goes into the new one
                            currentItem.setLayoutId(newContainer.getId());
                            combined.remove(currentItem);
                            oldOnly.remove(currentItem);
                            containers.remove(newContainer.getId());
                        }
                    }
                }
                // 2. assign remaining text containers to remaining text items in increasing order
                ArrayList<Integer> spareContainerIds = containers.values().stream()
                        .filter(cont -> (null != cont.getTextAttrs()))
                        .map(PageItemPercentRectContainer::getId)
                        .sorted()
                        .collect(Collectors.toCollection(ArrayList::new));

                oldOnly.forEach(child ->
                {
                    if (spareContainerIds.isEmpty())
                        return;

                    // spareContainerIds.remove(0) removes by list index. containers.remove(remove)
                    // boxes the int and removes by map key.
                    int remove = spareContainerIds.get(0);

                    spareContainerIds.remove(0);
                    containers.remove(remove);
                    child.setLayoutId(remove);
                    combined.remove(child);
                });
            }
        }

        // 3. assign the remaining containers to all remaining items; ids beyond the layout's
        //    containers are used when none is left
        ArrayList<Integer> freeContainers = containers.keySet()
                .stream()
                .sorted()
                .collect(Collectors.toCollection(ArrayList::new));

        // Once the layout's containers are used up, ids continue from the container count. For a
        // layout with 3 containers and 4 items, the fourth item gets 3 and a fifth would get 4.
        final int[] lastId = {layout.getPercentContainers().size()};
        combined.forEach(child ->
        {
            final int newId;

            if (!freeContainers.isEmpty())
            {
                // Remaining items take the free container ids in ascending order, in the order of
                // combined: old layout items first, then the new ones.
                newId = freeContainers.get(0);
                freeContainers.remove(0);
            }
            else
            {
                Loggy.error("FlipTreeUtils", "transferLayoutIds:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                        + " assign fallback ID"
                        + "\n- fid: " + region.getId()
                        + "\n- new.layout: " + layout.getLayoutId());
                newId = lastId[0]++;
            }

            child.setLayoutId(newId);
        });
    }

    /**
     * Creates a new {@link FlipPageItemImage} instance from the given {@link FlipImageInfo}.
     *
     * @param imageInfo     the info to set
     * @param parentSlot    the slot to take size, position and layout id from, may be null
     * @param source        the {@link PageEditSource} containing the page layout and theme infos
     * @param resetAlign    if true, the new image align is set to 0
     * @param refitCrop     if true, the crop position is fitted anew instead of copied from the info
     * @param canUseFaces   whether faces may be used for fitting the crop position
     * @param traceLabel    label for logging
     * @return              the instance
     */
    public static FlipPageItemImage createPageImageItem(FlipImageInfo imageInfo, FlipPageItem parentSlot, PageEditSource source, boolean resetAlign, boolean refitCrop, boolean canUseFaces, String traceLabel)
    {
        FlipPageItemImage view = new FlipPageItemImage();

        if(parentSlot != null)
        {
            view.setWidth(parentSlot.getWidth());
            view.setHeight(parentSlot.getHeight());
            view.setPercentRect(parentSlot.getPercentRect());
            view.setLayoutId(parentSlot.getLayoutId());
        }

        float align = resetAlign ? 0 : imageInfo.getAlignment();

        FlipImageCropPosition newCrop = refitCrop ? null : imageInfo.getCropPosition();

        // The info's crop is copied unless refitCrop is set or the info has none. A fitted crop
        // uses the view's size, which comes from parentSlot.
        if (null == newCrop)
        {
            newCrop = fitSlotToInfo(imageInfo, view, source.getAlbumImage(imageInfo.getUniqueId()), canUseFaces);
        }
        else
        {
            newCrop = new FlipImageCropPosition(newCrop);
        }

        view.setId(imageInfo.getId());
        view.setSource(imageInfo.getSource());
        view.setUniqueId(imageInfo.getUniqueId());
        view.setOriginalSize(imageInfo.getOriginalWidth(), imageInfo.getOriginalHeight());
        view.setOrientation(imageInfo.getOrientation());
        view.setAlign(align);
        view.setCropPercentRect(newCrop);

        String text = imageInfo.getText();

        if (!TextUtils.isEmpty(text))
        {
            // Without an IMAGE font resource the caption is dropped; the item is still returned.
            FlipPageFontResource resource = source.findFontResource("IMAGE");

            if (null == resource)
            {
                Loggy.error("FlipTreeUtils", "createPageImageItem:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                        + " id: " + view.getId() + " - no font resource but has text: \"" + text + "\" - shame on you");
            }
            else
            {
                view.setImageText(FlipPageText.create(text, resource, FlipPageTextAttrs.VertAlign.BOTTOM));
            }
        }

        return view;
    }

    /**
     * Sets the passed text to all found {@link FlipPageItemText} instances in the passed root
     * {@link FlipPage}.
     *
     * @param page the page whose texts are set
     * @param text the text to apply to all {@link FlipPageItemText} instances
     */
    public static void setPageText(FlipPage page, String text)
    {
        // This sets every FlipPageItemText at any depth, titles included. Texts without content
        // are skipped.
        traceItemsOf(page, (item, parents, treeIndex) ->
        {
            if (item instanceof FlipPageItemText)
                Optional.ofNullable(((FlipPageItemText) item).getContent()).ifPresent(pageText -> pageText.setText(text));

            return false;
        });
    }

    /**
     * Creates a new title text item for the given region.
     *
     * @param text              the text to set
     * @param region            the region holding the size information
     * @param resource          the resource providing the text frame
     * @param source            the {@link PageEditSource} holding the rectangles and font information
     * @return                  the new text item, or null if there is no text frame or rectangle
     */
    public static FlipPageItemText createPageTitle(String text, FlipPageItem region, FlipPageResource resource, PageEditSource source)
    {
        // resource must not be null. Without a frame no title is created.
        if(resource.getTextFrames().size() <= 0)
        {
            Loggy.error("FlipTreeUtils", "createPageTitle: no text frame");

            return null;
        }

        FlipPageResource.FrameResource frame = resource.getTextFrames().get(0);
        FlipPageFontResource fontResource = source.findFontResource("PAGE");
        ArrayList<PageItemRect> titleRects = source.getFormat().getPageTitleRects(region.isLayFlat());

        if(titleRects.size() <= 0)
        {
            Loggy.error("FlipTreeUtils", "createPageTitle: no rectangle");
            return null;
        }

        PageItemRect titleRect = titleRects.get(0);
        FlipPageItemText view = new FlipPageItemText(text, frame, fontResource);

        view.setType("TEXT_TYPE");
        view.setWidth(titleRect.getWidth());
        view.setHeight(titleRect.getHeight());
        // The first geometry rect for the region's layflat flag is used, stored relative to the
        // region's size.
        view.setPercentRect(PageItemPercentRect.fromRect(titleRect, region.getSize()));

        return view;
    }

    /**
     * Replaces the child with the given id by a new image item containing the info.
     *
     * @param region        the region holding the children
     * @param id            the id of the item to replace; the info's id if empty
     * @param info          the info for the new image item
     * @param onlyNewItem   true to refit only the new item, false to refit no item
     * @param canUseFaces   whether faces may be used for fitting the images
     */
    public static void updatePageItem(FlipPageItem region, String id, FlipImageInfo info, boolean onlyNewItem, PageEditSource source, Context ctxt, boolean canUseFaces)
    {
        final String f_id = TextUtils.isEmpty(id) ? info.getId() : id;
        final FlipPageItem oldItem = Optional.ofNullable(region.getPageItems())
                .orElseGet(ArrayList::new)
                .stream()
                .filter(child -> TextUtils.equals(child.getId(), f_id))
                .findFirst()
                .orElse(null);

        if(null == oldItem)
        {
            Loggy.error("FlipTreeUtils", "updatePageItem: old item not found - fid: " + f_id);
            return;
        }

        // The new item takes the old one's size, rect and layout id.
        final FlipPageItemImage newItem = createPageImageItem(info, oldItem, source, false, false, canUseFaces, "updatePageItem");

        region.replaceItem(newItem, oldItem);

        // With onlyNewItem only the new item is refitted; otherwise no child is, and only geometry
        // and resources are updated.
        adjustRegion(region, source, null, null, ctxt, true, true, onlyNewItem ? (item -> (item == newItem) ? 1 : 0) : returnZero, canUseFaces, false, "updatePageItem");
    }

    /**
     * Creates a new {@link FlipPageItemText} instance of the layout from the given {@link TextItem}.
     *
     * @param text      the text item to convert into a {@link FlipPageItemText}
     * @param layoutId  the layout container id of the new item
     * @param source    the {@link PageEditSource} providing the font resource
     * @return          the new {@link FlipPageItemText} instance
     */
    public static FlipPageItemText createTextInLayout(TextItem text, int layoutId, PageEditSource source)
    {
        FlipPageItemText view = new FlipPageItemText(FlipPageText.fromTextItem(text, source.findFontResource("PAGE")));

        view.setType("TEXT_IN_LAYOUT_TYPE");
        view.setLayoutId(layoutId);

        return view;
    }

    /**
     * Traverses the trees of all given roots, increasing the tree index for each root.
     *
     * @param pageList  the roots of the trees to traverse
     * @param ctxt      the visitor and the mutable parameters of the traversal
     * @return          true if the visitor stopped the traversal
     */
    public static <T extends PageItemSource> boolean traceCollection(Collection<T> pageList, TracerContextPriv ctxt)
    {
        if (pageList != null)
        {
            for (T item : pageList)
            {
                if (traceItemTree(item, ctxt))
                    return true;

                // treeIndex grows by one per root, including roots without children, so it is the
                // starting level plus the root's position. For example, starting at 1 over [a, b]
                // gives b the index 2.
                ctxt.treeIndex++;
            }
        }

        return false;
    }

    /**
     * Traverses the current subtree depth first, visits each item and, if requested by the visitor,
     * replaces it by the replacement item; replaced items are not descended into.
     *
     * @param root the root item of the tree to traverse
     * @param ctxt the visitor and the mutable parameters of the traversal
     * @return     true if the visitor stopped the traversal
     */
    public static boolean traceItemTree(PageItemSource root, TracerContextPriv ctxt)
    {
        // The root itself is never visited, only its descendants, in pre-order: each child is
        // visited before its own subtree and before its next sibling.
        ArrayList<FlipPageItem> pageItemsTree = root.getPageItems();

        if (pageItemsTree != null)
        {
            int index = 0;
            // count is read once, so children appended to this list during a visit are not visited
            // in this pass. Removing children during a visit would leave the index running past
            // the end.
            int count = pageItemsTree.size();

            while (index < count)
            {
                FlipPageItem child = pageItemsTree.get(index);

                // visit resets action, replacement and replaced for every node. Only a holder
                // visitor, which receives the selection itself, can set action to REPLACE; an item
                // matcher never can.
                ctxt.visit(child, index);

                switch (ctxt.action)
                {
                    case NOPE:
                    {
                        break;
                    }

                    case REPLACE:
                    {
                        // replaced is set even when the replacement is rejected below, so the
                        // subtree of a node with a REPLACE action is never descended into.
                        ctxt.replaced = true;

                        if (null == ctxt.replacement)
                        {
                            Loggy.error("FlipTreeUtils", "doTraceFlipTree: action[" + ctxt.action + "] no item");
                        }
                        else if (ctxt.replacement == child)
                        {
                            Loggy.error("FlipTreeUtils", "doTraceFlipTree: action[" + ctxt.action + "] same item");
                        }
                        else
                        {
                            pageItemsTree.set(index, ctxt.replacement);
                            child = ctxt.replacement;
                        }

                        break;
                    }

                    default:
                    {
                        Loggy.error("FlipTreeUtils", "doTraceFlipTree: unhandled action: " + ctxt.action);
                        break;
                    }
                }

                // stop is checked after the replacement has been written, so a visitor can replace
                // an item and end the trace in the same visit.
                if (ctxt.stop)
                    return true;

                if (!ctxt.replaced)
                {
                    if (null != ctxt.parents)
                    {
                        // While a subtree is visited, parents holds the path from the root down to
                        // the node owning that subtree. The node is popped again after the call,
                        // so each sibling sees the same path.
                        ctxt.parents.add(child);
                    }

                    ctxt.level++;

                    boolean found = traceItemTree(child, ctxt);

                    ctxt.level--;

                    if (null != ctxt.parents && !ctxt.parents.isEmpty())
                        ctxt.parents.remove(ctxt.parents.size() - 1);

                    if (found)
                        return true;
                }

                index++;
            }
        }

        return false;
    }

    /**
     * Gets the first empty container within the given pages.
     *
     * @param pages the list of pages to traverse
     * @param scope the {@link TraceScope} of the pages
     * @return      the first found empty container holder
     */
    public static FlipItemHolder findEmptyContainerHolder(List<FlipPage> pages, TraceScope scope)
    {
        if (pages.isEmpty())
            return null;

        final FlipItemHolder[] holder = new FlipItemHolder[1];
        final ArrayList<FlipPageItem> pItems = new ArrayList<>();
        final TraceScope _scope;

        if (null == scope)
            _scope = TraceScope.ALL;
        else
            _scope = scope;

        traceHoldersAtLevel(TraceScope.scopedPages(_scope, pages), selection ->
        {
            // This works like findItemHolder: the trace stops only when a holder was built, and
            // starting at 1 for PAGES keeps pageIndex relative to the full list.
            return (selection.item instanceof FlipPageItemEmptyContainer) && (null != (holder[0] = FlipItemHolder.fromTrace(selection)));
        }, pItems, (_scope != TraceScope.PAGES) ? 0 : 1);

        return holder[0];
    }

    /**
     * Creates a {@link FlipImageCropPosition} that fits an image of the given size into a slot of
     * the given size, using the faces of the album image if allowed.
     *
     * @param orientation   the orientation of the image; may swap width and height
     * @param albumImage    the album image holding the faces, may be null
     * @param canUseFaces   whether faces may be used
     * @param traceLabel    label for logging, null to suppress the detail logs
     */
    public static FlipImageCropPosition fitSlot(double imageWidth, double imageHeight, ExifOrientation orientation, double itemWidth, double itemHeight, AlbumImage albumImage, boolean canUseFaces, String traceLabel)
    {
        double cropImageWidth;
        double cropImageY;
        double cropImageX;
        double diffHeight;

        Loggy.error("FlipTreeUtils", "fitSlot: can.use.faces: " + canUseFaces + " face.cnt: "
                + Optional.ofNullable(albumImage)
                .map(AlbumImage::getFacesVision)
                .map(ArrayList::size)
                .orElse(0));

        double originalWidth = imageWidth;
        // For orientations that swap dimensions, width and height are exchanged, so the crop is
        // fitted to the image as displayed.
        imageWidth = !ExifOrientation.swapsDimensionsOf(orientation) ? imageWidth : imageHeight;
        imageHeight = !ExifOrientation.swapsDimensionsOf(orientation) ? imageHeight : originalWidth;

        if (traceLabel != null)
        {
            Loggy.error("FlipTreeUtils", "fitSlot:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) +
                    "\n - imageWidth     : " + imageWidth +
                    "\n - imageHeight    : " + imageHeight);
        }

        // Face fitting is used only when it is allowed and at least one face exists. Otherwise, or
        // if it yields null, the crop is computed from the geometry alone.
        if (canUseFaces && !Optional.ofNullable(albumImage)
                .map(AlbumImage::getFacesVision)
                .map(ArrayList::isEmpty)
                .orElse(true))
        {
            FlipImageCropPosition pos = fitSlotByFaces(imageWidth, imageHeight, itemWidth, itemHeight, albumImage.getFacesVision());
            if (pos != null)
                return pos;
        }

        // The crop keeps the slot's aspect ratio. It starts at the full image width, with its
        // height derived from that width.
        double slotRatio = itemWidth / itemHeight;
        double cropImageHeight = imageWidth / slotRatio;

        if (traceLabel != null)
        {
            Loggy.error("FlipTreeUtils", "fitSlot:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) +
                    "\n - slotRatio      : " + slotRatio +
                    "\n - cropImageHeight: " + cropImageHeight +
                    "\n - cropImageWidth : " + imageWidth);
        }

        if (imageWidth > imageWidth)
        {
            diffHeight = imageWidth - imageWidth;

            if (traceLabel != null)
            {
                Loggy.error("FlipTreeUtils", "fitSlot:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false)
                        + "\n - cropImageWidth > imageWidth = " + imageWidth + " > " + imageWidth + "\n - diffW          : " + diffHeight);
            }

            if ((diffHeight < 0) && (traceLabel != null))
            {
                Loggy.error("FlipTreeUtils", "fitSlot:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) + "\n - diffW < 0 = " + diffHeight + " < 0" +
                        "\n - cropImageHeight: " + cropImageHeight +
                        "\n - cropImageWidth : " + imageWidth);
            }
        }

        // If that crop is taller than the image, it uses the full image height instead and a
        // narrower width.
        if (cropImageHeight > imageHeight)
        {
            diffHeight = imageHeight - cropImageHeight;

            if (traceLabel != null)
            {
                Loggy.error("FlipTreeUtils", "fitSlot:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) +
                        "\n - cropImageHeight > imageHeight = " + cropImageHeight + " > " + imageHeight + "\n - diffH          : " + diffHeight);
            }

            if (diffHeight < 0)
            {
                cropImageWidth = imageHeight * slotRatio;
                if (traceLabel != null)
                {
                    Loggy.error("FlipTreeUtils", "fitSlot:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) +
                            "\n - diffH < 0 = " + diffHeight + " < 0" +
                            "\n - cropImageHeight: " + imageHeight +
                            "\n - cropImageWidth : " + cropImageWidth);
                }
                cropImageHeight = imageHeight;
            }
            else
            {
                cropImageWidth = imageWidth;
            }
        }
        else
        {
            cropImageWidth = imageWidth;
        }

        // Leftover height is split one third above the crop and two thirds below, so the crop sits
        // above the center. Leftover width is split evenly.
        cropImageY = (imageHeight - cropImageHeight) / 3.;

        cropImageX = (imageWidth - cropImageWidth) / 2.;

        if (traceLabel != null)
        {
            Loggy.error("FlipTreeUtils", "fitSlot:" + FlipPageItem.CheckValidOption.format(traceLabel, true, false) +
                    "\n - cropImageY     : " + cropImageY +
                    "\n - cropImageX     : " + cropImageX +
                    "\n - rel.x          : " + (cropImageX / imageWidth) +
                    "\n - rel.y          : " + (cropImageY / imageHeight) +
                    "\n - rel.w          : " + (cropImageWidth / imageWidth) +
                    "\n - rel.h          : " + (cropImageHeight / imageHeight));
        }

        // The result is relative to the image. An image of 4000x3000 in a 100x100 slot gives a
        // 3000x3000 crop at x 500, i.e. (0.125, 0, 0.75, 1). An image of 3000x4000 in a 300x200
        // slot gives a 3000x2000 crop at y 666.7, i.e. (0, 0.167, 1, 0.5).
        return new FlipImageCropPosition(cropImageX / imageWidth, cropImageY / imageHeight,
                cropImageWidth / imageWidth,
                cropImageHeight / imageHeight);
    }


    /**
     * Fits the image described by the info into the slot of the item.
     *
     * @param info                      the image info holding size and orientation
     * @param item                      the slot to fit into
     * @param albumImage                the album image holding the faces, may be null
     * @param canUseFacesFeaturesForCrop whether faces may be used
     */
    public static FlipImageCropPosition fitSlotToInfo(FlipImageInfo info, FlipPageItem item, AlbumImage albumImage, boolean canUseFacesFeaturesForCrop)
    {
        return fitSlot(info.getOriginalWidth(),
                info.getOriginalHeight(),
                info.getOrientation(),
                item.getWidth(),
                item.getHeight(),
                albumImage,
                canUseFacesFeaturesForCrop, null);
    }

    /**
     * Fits the image of the given {@link FlipPageItemImage} into the slot of the item.
     *
     * @param view              the image item holding size and orientation of the original image
     * @param item              the slot to fit into
     * @param canUseFaces       whether faces may be used
     */
    public static FlipImageCropPosition fitImageToItem(FlipPageItemImage view, FlipPageItem item, AlbumImage albumImage, boolean canUseFaces, String traceLabel)
    {
        return fitSlot(view.getOriginalWidth(),
                view.getOriginalHeight(),
                view.getOrientation(),
                item.getWidth(),
                item.getHeight(),
                albumImage, canUseFaces, traceLabel);
    }

    /**
     * faces must not be empty, since max().get() throws on an empty list. fitSlot only calls this
     * with at least one face.
     */
    public static FlipImageCropPosition fitSlotByFaces(double imageWidth, double imageHeight, double itemWidth, double itemHeight, List<AlbumImage.Face> faces)
    {
        // size of the crop area with the slot's aspect ratio inside the image
        double newImageHeight = (itemHeight * imageWidth) / itemWidth;
        double newImageWidth;
        // If a full-width crop would be taller than the image, the crop uses the full height and a
        // narrower width instead.
        if(newImageHeight <= imageHeight)
        {
            newImageWidth = imageWidth;
        }
        else
        {
            newImageWidth = (itemWidth * imageHeight) / itemHeight;
            newImageHeight = imageHeight;
        }
        // The margins say how far the centered crop can move each way without leaving the image.
        double marginX = (imageWidth - newImageWidth) / 2;
        double marginY = (imageHeight - newImageHeight) / 2;

        // leftColumn is the first vertical third line of the centered crop and centerRow its first
        // horizontal third line, both in image coordinates.
        double leftColumn = newImageWidth / 3 + marginX;
        double centerRow = newImageHeight / 3 + marginY;
        double secondColumn = newImageWidth * 2 / 3 + marginX;
        double centerColumn = imageWidth / 2;// => horizontal center
        double centerRowY = imageHeight / 2; // => vertical center

        double newDeltaX = 0;
        double newDeltaY = 0;

        // A face's size is the mean of its width and height, and the largest by that measure leads
        // the placement.
        Function<AlbumImage.Face, Double> getFaceX = (f) -> ((f.getWidth() + f.getHeight()) / 2);
        Function<Double, Integer> sgn = value -> (value > 0) ? 1 : (value < 0) ? -1 : 0;
        AlbumImage.Face largestFace = faces.stream().max((f1, f2) -> sgn.apply(getFaceX.apply(f1) - getFaceX.apply(f2))).get();

        double largestFaceX = getFaceX.apply(largestFace);
        // Other faces count as significant when their size exceeds 80% of the largest. A largest
        // face of 200 admits faces above 160.
        double borderX = largestFaceX * 0.8;

        ArrayList<AlbumImage.Face> secondLargestFaces = faces.stream().filter(f -> (getFaceX.apply(f) > borderX) && !Objects.equals(f, largestFace)).collect(Collectors.toCollection(ArrayList::new));

        Loggy.error("FlipTreeUtils", "fitSlotByFaces: found significant faces: " + secondLargestFaces);

        if(!secondLargestFaces.isEmpty()) // combine the largest face with all other significant faces
        {
            secondLargestFaces.add(largestFace);

            double minFaceX = largestFace.getX();
            double minFaceY = largestFace.getY();
            double maxFaceX = largestFace.getWidth() + minFaceX;
            double maxFaceY = minFaceY + largestFace.getHeight();

            for(AlbumImage.Face f : secondLargestFaces)
            {
                double nowminFaceX = f.getX();
                double nowminFaceY = f.getY();
                double nowmaxFaceX = nowminFaceX + f.getWidth();
                double nowmaxFaceY = nowminFaceY + f.getHeight();

                if(nowminFaceX < minFaceX)
                    minFaceX = nowminFaceX;

                if(nowminFaceY < minFaceY)
                    minFaceY = nowminFaceY;

                if(maxFaceX < nowmaxFaceX)
                    maxFaceX = nowmaxFaceX;

                if(maxFaceY < nowmaxFaceY)
                    maxFaceY = nowmaxFaceY;
            }

            // The center of the bounding box around all significant faces is moved to the
            // horizontal image center and the first horizontal third line.
            double centerCombinedX = (maxFaceX + minFaceX) / 2;
            double centerCombinedY = (maxFaceY + minFaceY) / 2;

            double offsetX = centerColumn - centerCombinedX;
            double offsetY = centerRow - centerCombinedY;

            newDeltaX = offsetX;
            newDeltaY = offsetY;

            Loggy.error("FlipTreeUtils", "fitSlotByFaces: several significant faces");
        }
        // only one largest face => place to first/second third of photo
        else
        {
            double  faceCenterColumn = largestFace.getX() + largestFace.getWidth() / 2;
            double  faceCenterRow = largestFace.getY() + largestFace.getHeight() / 2;
            double  offsetX;
            double  offsetY;

            if(largestFace.getWidth() > 0.5 * newImageWidth) // face is too wide => place into center
            {
                offsetX = centerColumn - faceCenterColumn;
                offsetY = centerRowY - faceCenterRow;
                newDeltaX = offsetX;
                newDeltaY = offsetY;
                Loggy.error("FlipTreeUtils", "fitSlotByFaces: largest face on image is too big, so move it to center");
            }
            else
            {
                if(faceCenterColumn < centerColumn) // face in left half of image
                {
                    Loggy.error("FlipTreeUtils", "fitSlotByFaces: horizontal, move to first third");
                    offsetX = leftColumn - faceCenterColumn;
                }
                else
                {
                    Loggy.error("FlipTreeUtils", "fitSlotByFaces: horizontal, move to second third");
                    offsetX = secondColumn - faceCenterColumn;
                }

                offsetY = centerRow - faceCenterRow;
                Loggy.error("FlipTreeUtils", "fitSlotByFaces: vertical, move to first vertical third");
                newDeltaX = offsetX;
                newDeltaY = offsetY;
            }
        }
        Loggy.error("FlipTreeUtils", "fitSlotByFaces: newDeltaX = " + newDeltaX + ", newDeltaY = " + newDeltaY);

        // clamp the offsets to the margins of the crop area
        if(newDeltaX > marginX)
        { newDeltaX = marginX; }
        else if(newDeltaX < -marginX)
        { newDeltaX = -marginX; }
        // After clamping, the shifted crop always stays inside the image.
        if(newDeltaY > marginY)
        { newDeltaY = marginY; }
        else if(newDeltaY < -marginY)
        { newDeltaY = -marginY; }

        Loggy.error("FlipTreeUtils", "fitSlotByFaces: adjusted values: newDeltaX = " + newDeltaX + ", newDeltaY = " + newDeltaY);

        // The crop is the centered crop shifted by minus the delta, so a positive delta moves it
        // left or up and the face ends further right or down in the crop. Example: a 4000x3000
        // image in a square slot gives a 3000x3000 crop with marginX 500. A single small face
        // centered at x 1000 gives leftColumn 1500 and delta 500, so newX = (2000 - 500 - 1500) /
        // 4000 = 0 and the face sits on the crop's first third line.
        double newX = (centerColumn - newDeltaX - (newImageWidth / 2)) / imageWidth;
        double newY = (centerRowY - newDeltaY - (newImageHeight / 2)) / imageHeight;
        double newWidth = newImageWidth / imageWidth;
        double newHeight = newImageHeight / imageHeight;

        return new FlipImageCropPosition(newX, newY, newWidth, newHeight);
    }

    public static String fitTextToAttrs(FlipPageText content, PageItemPercentRectContainer.TextAttrs textAttrs, PageEditSource source, Context context)
    {
        Spanned text = TextSplitter.stringToEditable(content.getText(), false, false, true, 1);
        // The maximum width is truncated to an int.
        TextSplitter.LayoutLimits limits = TextSplitter.LayoutLimits.of((int) (textAttrs.getMaxWidth()), textAttrs.getMaxLineCount());
        FlipPageTextAttrs attrs = content.getAttrs();
        FlipPageFontResource fontResource = source.findFontResource(textAttrs.getFontCategory());
        TextSplitter.TextStyle style = TextSplitter.TextStyle.of(LupaFont.OPENSANS.getTypeface(context), fontResource.getBaseFontSize(),
                attrs.isBold(),
                attrs.isItalic(),
                attrs.isUnderline());

        return TextSplitter.editableToString(text, limits, style, false, true, true, false, true, 1);
    }

    public static ArrayList<String> collectEmptyContainerIds(FlipPage page)
    {
        final ArrayList<String> ids = new ArrayList<>();

        traceItemsOf(page, (item, parents, treeIndex) ->
        {
            if(item instanceof FlipPageItemEmptyContainer)
                ids.add(((FlipPageItemEmptyContainer)item).getId());

            return false;
        });

        return ids;
    }

    public static FlipImageInfo imageInfoOf(FlipPageItem view)
    {
        return imageInfoOfItem(view, true);
    }

    /**
     * Gets an equivalent {@link FlipImageInfo} from the passed item.
     * <p>
     * Only the following {@link FlipPageItem} instances will be converted:
     * <ul>
     * <li>{@link FlipPageItemEmptyContainer} if includeEmpty is true</li>
     * <li>{@link FlipPageItemImage} if {@link FlipPageItemImage#isImageLayer()} is true</li>
     * </ul>
     *
     * @param view         the item to convert
     * @param includeEmpty whether empty containers are converted
     * @return             the image info representation of the item
     */
    public static FlipImageInfo imageInfoOfItem(FlipPageItem view, boolean includeEmpty)
    {
        if (view instanceof FlipPageItemImage)
        {
            FlipPageItemImage image = (FlipPageItemImage) view;

            if (!image.isImageLayer())
                return null;

            // Crop and regions of interest are copied into new instances, and a missing crop
            // becomes a default one.
            return new FlipImageInfo(image.getId(),
                    Optional.ofNullable(image.getImageText()).map(FlipPageText::getText).orElse(null),
                    image.getSource(),
                    image.getUniqueId(),
                    (image.getCropPercentRect() != null) ? new FlipImageCropPosition(image.getCropPercentRect()) : new FlipImageCropPosition(),
                    image.getOrientation(),
                    image.getAlign(),
                    (image.getRoi() != null) ? image.getRoi().stream().map(FlipImageCropPosition::new).collect(Collectors.toCollection(ArrayList::new)) : null,
                    image.getOriginalWidth(),
                    image.getOriginalHeight());
        }
        else if (includeEmpty && (view instanceof FlipPageItemEmptyContainer))
        {
            // An empty container yields an info carrying only its id.
            return new FlipImageInfo(view.getId(),
                    null,
                    null,
                    0,
                    new FlipImageCropPosition(),
                    ExifOrientation.NOTUSED,
                    0,
                    null,
                    0,
                    0);
        }

        return null;
    }

    /**
     * Gets the list of {@link FlipImageInfo} from all image layer {@link FlipPageItemImage}
     * instances in the passed {@link FlipPage} items.
     *
     * @param pageList  the collection of pages to trace
     * @return          the list of image info instances
     */
    public static ArrayList<FlipImageInfo> collectImageInfos(Collection<FlipPage> pageList)
    {
        final ArrayList<FlipImageInfo> ff = new ArrayList<>();

        traceItems(pageList, (FlipPageItem item, Collection<FlipPageItem> parents, int treeIndex) ->
        {
            FlipImageInfo info = imageInfoOfItem(item, false);

            if (null != info)
                ff.add(info);

            return false;
        });

        return ff;
    }

    /**
     * Gets the first child of the page's items that is layflat or whose left flag matches the
     * given flag.
     *
     * @param page      the {@link FlipPage} to search
     * @param isLeft    the desired left flag
     * @return          the first matching {@link FlipPageItem} or null if there isn't one
     */
    public static FlipPageItem findFirstItem(FlipPage page, boolean isLeft)
    {
        // Regions are grandchildren of the page. A layflat region is returned whatever the flag;
        // otherwise the flag is compared with isLeft().
        for (FlipPageItem item : page.getPageItems())
        {
            ArrayList<FlipPageItem> children = item.getPageItems();

            if (null == children)
                continue;

            for (FlipPageItem item2 : children)
            {
                if(item2.isLayFlat() || (item2.isLeft() == isLeft))
                    return item2;
            }
        }

        return null;
    }

    public static FlipPageBorder borderForLayout(FlipPageBorder border, LayoutPageItem layout)
    {
        // C-family layouts get a fully transparent border.
        if ((null != border) && (null != layout) && layout.isCFamily())
        {
            return border.withOpacity(0.0);
        }

        return border;
    }

    public static <T extends PageItemSource> ArrayList<String> collectItemIds(Collection<T> pageList)
    {
        return collectItemIdsIf(pageList, false);
    }

    public static <T extends PageItemSource> ArrayList<String> collectItemIdsIf(Collection<T> pageList, boolean includeEmpty)
    {
        ArrayList<String> ids = new ArrayList<>();

        traceItems(pageList, (item, parents, treeIndex) ->
        {
            // With includeEmpty set, empty containers count too. Items without an id are skipped.
            if (((includeEmpty && (item instanceof FlipPageItemEmptyContainer))
                    || ((item instanceof FlipPageItemImage) && ((FlipPageItemImage) item).isImageLayer()))
                    && !TextUtils.isEmpty(item.getId()))
            {
                ids.add(item.getId());
            }

            return false;
        });

        return ids;
    }

    /**
     * C-family layouts place image text below the image; others place it at the bottom.
     */
    public static FlipPageTextAttrs.VertAlign vertAlignFor(LayoutPageItem layout)
    {
        if (layout.isCFamily())
            return FlipPageTextAttrs.VertAlign.BELOW;

        return FlipPageTextAttrs.VertAlign.BOTTOM;
    }

    public static <T extends PageItemSource> ArrayList<String> collectImageNames(Collection<T> pageList)
    {
        ArrayList<String> names = new ArrayList<>();

        traceItems(pageList, (item, parents, treeIndex) ->
        {
            if (item instanceof FlipPageItemImage)
            {
                FlipPageItemImage image = (FlipPageItemImage) item;

                if (image.isImageLayer() && !TextUtils.isEmpty(image.getSource()))
                    names.add(image.getSource());
            }

            return false;
        });

        return names;
    }

    public static FlipPageTextBox textBoxFor(FlipPageResource resource, LayoutPageItem layout)
    {
        FlipPageTextBox textBox = resource.getFirstImageFrame().getTextBox();

        // For C-family layouts the text box background becomes transparent, and text color and
        // opacity come from the first frame if there is one.
        if ((null != textBox) && (null != layout) && layout.isCFamily())
        {
            final FlipPageTextBox transparentBox = textBox.withBackgroundOpacity(0.0);

            if (!resource.getTextFrames().isEmpty())
            {
                textBox = resource.getTextFrames().get(0).getTextBox();
                textBox = transparentBox
                        .withTextColor(textBox.getTextColor())
                        .withTextOpacity(textBox.getTextOpacity());
            }
            else
            {
                textBox = transparentBox;
            }
        }

        return textBox;
    }

}
