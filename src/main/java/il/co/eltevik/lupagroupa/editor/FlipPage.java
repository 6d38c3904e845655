/*
 * Models one editor page as a width and height, a tree of FlipPageItem, a layout id, per-area
 * rectangles with and without bleed, bleed guide rectangles and a book format. The BookTreeFolder
 * constructor wraps the folder into one root item covering the whole page, then asks BookPageMath
 * for the area rectangles. The split and copy constructors share the rectangle maps, guides and
 * format with their source by reference instead of recomputing them, so a change to one page's map
 * shows in the other. getFolders, getImages and getTexts turn the item tree back into protocol
 * objects by recursive walks.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.util.SSize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class FlipPage implements Serializable, PageItemSource
{
    public static final long serialVersionUID = 16L;

    @SerializedName("height")
    private final double mHeight;

    @SerializedName("items")
    private final ArrayList<FlipPageItem> mItems;

    @SerializedName("layoutId")
    private int mLayoutId;

    @SerializedName("width")
    private final double mWidth;

    /**
     * Keyed by area kind; only the kinds added at construction have entries.
     */
    @SerializedName("page_rects_with_bleed")
    private final HashMap<BookPageMath.AreaKind, PageItemRect> mPageRectsWithBleed;

    @SerializedName("page_rects")
    private final HashMap<BookPageMath.AreaKind, PageItemRect> mPageRects;

    @SerializedName("bleed_guides")
    private final PageItemRect[] mBleedGuides;

    /**
     * Gson reads and writes this field under exactly this key, so renaming it would stop stored
     * JSON from filling it.
     */
    @SerializedName("tree_sormat")
    private final FlipBookFormat mTreeFormat;

    /**
     * Takes items as given, without copying. With a source page it borrows that page's format,
     * rect maps and guides. With null the format is null, both maps are empty and guides is an
     * empty array, so getPageRect returns null for any non-null kind.
     */
    public FlipPage(double width, double height, ArrayList<FlipPageItem> items, int layoutId, FlipPage createdDuringSplitFrom)
    {
        mWidth = width;
        mHeight = height;
        mItems = items;
        mLayoutId = layoutId;

        mTreeFormat = (createdDuringSplitFrom != null) ? createdDuringSplitFrom.mTreeFormat : null;

        mPageRects = (createdDuringSplitFrom != null) ? createdDuringSplitFrom.mPageRects : new HashMap<>();
        mPageRectsWithBleed = (createdDuringSplitFrom != null) ? createdDuringSplitFrom.mPageRectsWithBleed : new HashMap<>();
        mBleedGuides = (createdDuringSplitFrom != null) ? createdDuringSplitFrom.mBleedGuides : new PageItemRect[0];
    }

    /**
     * Items are copied through FlipPageItem.copyItems, while the format, rect maps and guides stay
     * shared with src.
     */
    public FlipPage(FlipPage src)
    {
        mWidth = src.mWidth;
        mHeight = src.mHeight;
        mItems = FlipPageItem.copyItems(src.mItems);
        mLayoutId = src.mLayoutId;

        mTreeFormat = src.mTreeFormat;

        mPageRects = src.mPageRects;
        mPageRectsWithBleed = src.mPageRectsWithBleed;
        mBleedGuides = src.mBleedGuides;
    }

    public FlipPage(BookTreeV3.BookTreeFolder frontpage, EditorBookData editorBookData)
    {
        mLayoutId = frontpage.getLayoutId();
        SSize size = frontpage.getSize();

        mWidth = size.getWidth();
        mHeight = size.getHeight();

        // The root item spans the whole page from the origin.
        PageItemRect rect = new PageItemRect(0, 0, mWidth, mHeight);
        mItems = new ArrayList<FlipPageItem>();

        // createItem may return null, which leaves the page with no items.
        FlipPageItem item = FlipPageItem.createItem(frontpage, editorBookData, rect, false, 0);

        if(item != null)
        {
            mItems.add(item);
        }

        // Assigned before BookPageMath.fromPage receives this half-built page; at that call the
        // rect maps and guides are still null.
        mTreeFormat = editorBookData.getFormat();

        BookPageMath pageMath = BookPageMath.fromPage(this, editorBookData);
        List<BookPageMath.AreaKind> kinds;

        // A sub-tree page gets six kinds including FRONT, BACK and SPINE. Other pages get only
        // LEFT, RIGHT and SPREAD, so getFrontRect returns null for them.
        if(editorBookData.isSubTree())
        {
            kinds = Arrays.asList(BookPageMath.AreaKind.FRONT, BookPageMath.AreaKind.BACK, BookPageMath.AreaKind.LEFT, BookPageMath.AreaKind.RIGHT, BookPageMath.AreaKind.SPINE, BookPageMath.AreaKind.SPREAD);
        }
        else
        {
            kinds = Arrays.asList(BookPageMath.AreaKind.LEFT, BookPageMath.AreaKind.RIGHT, BookPageMath.AreaKind.SPREAD);
        }

        mPageRects = new HashMap<>();
        mPageRectsWithBleed = new HashMap<>();

        // Every listed kind gets an entry in both maps, so for pages built here the two maps
        // always have the same key set.
        for(BookPageMath.AreaKind kind : kinds)
        {
            mPageRects.put(kind, pageMath.getArea(kind, true));
            mPageRectsWithBleed.put(kind, pageMath.getArea(kind, false));
        }

        mBleedGuides = pageMath.getAreas();
    }

    @Override
    public ArrayList<FlipPageItem> getPageItems()
    {
        return mItems;
    }

    /**
     * Rebuilds protocol folders from the items, with the whole page from the origin as the root
     * rectangle.
     */
    public ArrayList<BookTreeV3.BookTreeFolder> getFolders()
    {
        return FlipPageItem.toBookTreeFolders(new PageItemRect(0, 0, mWidth, mHeight), mItems, false, 0);
    }

    public ArrayList<BookTreeV3.BookTreeImage> getImages()
    {
        return collectImages(mItems);
    }

    /**
     * Walks depth-first, adding an item's own image before the images of its children. Only
     * FlipPageItemImage items whose isImageLayer is true are included. It returns null rather than
     * an empty list when pageItems is null or nothing matches, so callers must check for null.
     */
    public final ArrayList<BookTreeV3.BookTreeImage> collectImages(ArrayList<FlipPageItem> pageItems)
    {
        ArrayList<BookTreeV3.BookTreeImage> retval = null;

        if(pageItems != null)
        {
            for(FlipPageItem item : pageItems)
            {
                if(item instanceof FlipPageItemImage)
                {
                    FlipPageItemImage thisItem = (FlipPageItemImage) item;

                    if(thisItem.isImageLayer())
                    {
                        BookTreeV3.BookTreeImage image = thisItem.toBookTreeImage();

                        if(retval == null)
                        {
                            retval = new ArrayList<>();
                        }

                        retval.add(image);
                    }
                }

                // Recurses into every item, image or not, so images nested under any container are
                // found; a null child list ends that branch.
                ArrayList<BookTreeV3.BookTreeImage> subList = collectImages(item.getPageItems());

                if(subList != null)
                {
                    if(retval == null)
                    {
                        retval = new ArrayList<>();
                    }
                    retval.addAll(subList);
                }
            }
        }

        return retval;
    }

    public ArrayList<BookTreeV3.BookTreeText> getTexts()
    {
        return collectTexts(mItems);
    }

    /**
     * Compares only size, items and layout id. Rect maps, guides and format are ignored, so two
     * pages differing only in those are equal.
     */
    @Override
    public boolean equals(Object any)
    {
        if(this == any)
        {
            return true;
        }

        if(!(any instanceof FlipPage))
        {
            return false;
        }

        FlipPage other = (FlipPage) any;

        if(mWidth != other.mWidth)
        {
            return false;
        }
        if(mHeight != other.mHeight)
        {
            return false;
        }

        // For lists this falls back to List.equals, which compares the items pairwise in order.
        if(!Objects.deepEquals(mItems,other.mItems))
        {
            return false;
        }

        if(mLayoutId != other.mLayoutId)
        {
            return false;
        }

        return true;
    }

    /**
     * Same walk as collectImages but for FlipPageItemText, with no layer filter; it also returns
     * null when nothing is found.
     */
    public final ArrayList<BookTreeV3.BookTreeText> collectTexts(ArrayList<FlipPageItem> pageItems)
    {
        ArrayList<BookTreeV3.BookTreeText> retval = null;

        if(pageItems != null)
        {
            for(FlipPageItem item : pageItems)
            {
                if(item instanceof FlipPageItemText)
                {
                    BookTreeV3.BookTreeText text = ((FlipPageItemText) item).toBookTreeText();

                    if(retval == null)
                    {
                        retval = new ArrayList<>();
                    }

                    retval.add(text);
                }

                ArrayList<BookTreeV3.BookTreeText> subList =  collectTexts(item.getPageItems());
                if(subList != null)
                {
                    if(retval == null)
                    {
                        retval = new ArrayList<>();
                    }
                    retval.addAll(subList);
                }
            }
        }

        return retval;
    }

    /**
     * @return the bleed guide rectangles of this page
     */
    public PageItemRect[] getBleedGuides()
    {
        return mBleedGuides;
    }

    public PageItemRect getFrontRect()
    {
        return mPageRects.get(BookPageMath.AreaKind.FRONT);
    }

    public double getHeight()
    {
        return mHeight;
    }

    /**
     * A null kind yields a new rectangle of the full page, and a kind with no entry yields null.
     */
    public PageItemRect getPageRect(BookPageMath.AreaKind kind)
    {
        if(kind == null)
        {
            return new PageItemRect(0, 0, mWidth, mHeight);
        }

        return mPageRects.get(kind);
    }

    /**
     * Same null handling as getPageRect, but reads the bleed map.
     */
    public PageItemRect getPageRectWithBleed(BookPageMath.AreaKind kind)
    {
        if(kind == null)
        {
            return new PageItemRect(0, 0, mWidth, mHeight);
        }

        return mPageRectsWithBleed.get(kind);
    }

    public FlipBookFormat getTreeFormat()
    {
        return mTreeFormat;
    }

    public double getWidth()
    {
        return mWidth;
    }

    /**
     * Counts only the children of the first item, capped at 2. For example, 3 children give 2, a
     * null child list gives 0, and a page with no items gives 0.
     */
    public int getSubItemCount()
    {
        if(mItems != null && mItems.size() > 0)
        {
            FlipPageItem item = mItems.get(0);
            ArrayList<FlipPageItem> subItems = item.getPageItems();

            if(subItems == null)
                return 0;

            return Math.min(subItems.size(),2);
        }
        return 0;
    }
}
