/*
 * Copies a book's sizes, bleeds, spine limits, text padding percentages, title rectangles and
 * background url sets out of a BookTreeV3 once, at construction. The fields never change
 * afterwards, and getters return them. Three padding methods turn the stored percentages into
 * whole pixel values for a given text zone. getBgUrls and getPageTitleRects pick between the cover
 * and page variants, or between the layflat and normal variants, by a flag.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

/**
 * Book format sizes, text paddings and background urls taken from a book tree.
 */
public class FlipBookFormat implements Serializable {

    private static final long serialVersionUID = 5L;

    private final int mSpreadWidth;
    private final int mLayflatSpreadWidth;
    private final int mPageWidth;
    private final int mPageHeight;

    private final int mCoverWidth;
    private final int mCoverHeight;

    private final int mSpineMinWidth;
    private final int mSpineMaxWidth;

    private final int mPageBleedWidth;
    private final int mPageBleedHeight;

    private final int mCoverBleedWidth;
    private final int mCoverBleedHeight;

    private final double mTextCenterThreshold;
    private final double mTextPaddingHorz;
    private final double mTextPaddingHorzSolid;
    private final double mTextPaddingVert;

    private final ArrayList<PageItemRect> mPageTitleRects;
    private final ArrayList<PageItemRect> mPageTitleRectsLayflat;

    private final FlipBackgroundUrlSet mCoverBgUrls;
    private final FlipBackgroundUrlSet mPageBgUrls;

    private final int mPageTitleLenMax;
    private final int mPageTitleLenMaxLayflat;
    
    public FlipBookFormat(BookTreeV3 bookTree) {
        
        BookTreeV3.TreeFormat format = bookTree.getTreeResources().getTreeFormat();
        
        mCoverWidth = format.getCoverWidth();
        mCoverHeight = format.getCoverHeight();

        // The tree's half spread width becomes the page width, and its full spread width becomes
        // getSpreadWidth. The tree's getSpreadWidth feeds getLayflatSpreadWidth instead, so the
        // getter names do not match the tree's one to one.
        mPageWidth = format.getHalfSpreadWidth();
        mPageHeight = format.getPageHeight();
        mSpreadWidth = format.getFullSpreadWidth();
        mLayflatSpreadWidth = format.getSpreadWidth();

        mCoverBleedWidth = format.getCoverBleedWidth();
        mCoverBleedHeight = format.getCoverBleedHeight();

        mPageBleedWidth = format.getPageBleedWidth();
        mPageBleedHeight = format.getPageBleedHeight();

        mSpineMinWidth = format.getSpineMinWidth();
        mSpineMaxWidth = format.getSpineMaxWidth();

        mTextCenterThreshold = format.getTextCenterThreshold();

        mTextPaddingHorz = format.getTextPaddingHorz();
        mTextPaddingHorzSolid = format.getTextPaddingHorzSolid();
        mTextPaddingVert = format.getTextPaddingVert();

        // Both title rectangle lists are read up front, and getPageTitleRects chooses one by the
        // layflat flag.
        mPageTitleRects = format.getPageTitleRects(false);
        mPageTitleRectsLayflat = format.getPageTitleRects(true);

        // The selector picks the cover or book subtree. A missing tree or subtree returns null,
        // which FlipBackgroundUrlSet treats as empty, so every lookup in that set yields a null
        // url.
        Function<Function<BookTreeV3.Tree, BookTreeV3.TreeSubTree>, Collection<BookTreeV3.TreeBackgroundUrl>> urlsOf = selector -> {
            
            BookTreeV3.Tree tree = bookTree.getTree();
            if(tree != null) {
                BookTreeV3.TreeSubTree subTree = selector.apply(tree);
                if(subTree != null) {
                    
                    return subTree.getTreeBackgroundUrls();
                }
            }
            return null;
        };
        mCoverBgUrls = new FlipBackgroundUrlSet(urlsOf.apply(BookTreeV3.Tree::getCoverSubTree));
        mPageBgUrls = new FlipBackgroundUrlSet(urlsOf.apply(BookTreeV3.Tree::getBookSubTree));

        mPageTitleLenMax = format.getPageTitleLenMax();
        mPageTitleLenMaxLayflat = format.getPageTitleLenMaxLayflat();
    }

    /**
     * Calculate the default horizontal padding within a text element, as a percentage of its width.
     *
     * @param origTextZoneWidth - The width of the text rectangle
     * @return Horizontal padding
     */
    public int textHorzPadding(double origTextZoneWidth) {

        // The value is floored and then cast. A zone 250 wide at 3 percent gives 7.5, which
        // becomes 7.
        return (int) Math.floor(origTextZoneWidth * mTextPaddingHorz / 100.);
    }

    /**
     * Calculate the fixed horizontal padding within a text element, as a percentage of its width.
     *
     * @param origTextZoneWidth - The width of the text rectangle
     * @return Horizontal padding
     */
    public int textHorzSolidPadding(double origTextZoneWidth) {

        // Same rounding as textHorzPadding, using the fixed percentage instead.
        return (int) Math.floor(origTextZoneWidth * mTextPaddingHorzSolid / 100.);
    }

    /**
     * Calculate the vertical padding within of a text element, as a percentage of its height.
     *
     * @param origTextZoneHeight - The height of the text rectangle
     * @return Vertical padding
     */
    public int textVertPadding(double origTextZoneHeight) {

        // A zone 90 high at 5 percent gives 4.5, which becomes 4.
        return (int) Math.floor(origTextZoneHeight * mTextPaddingVert / 100.);
    }

    /**
     * true selects the cover set, and false selects the page set.
     */
    public FlipBackgroundUrlSet getBgUrls(boolean isFrontPage) {
        
        if(isFrontPage)
            return mCoverBgUrls;
        else
            return mPageBgUrls;
    }

    public int getCoverBleedHeight() {
        return mCoverBleedHeight;
    }

    public int getCoverBleedWidth() {
        return mCoverBleedWidth;
    }

    public int getCoverHeight() {
        return mCoverHeight;
    }

    public int getCoverWidth() {
        return mCoverWidth;
    }

    public int getLayflatSpreadWidth() {
        return mLayflatSpreadWidth;
    }

    public int getPageBleedHeight() {
        return mPageBleedHeight;
    }

    public int getPageBleedWidth() {
        return mPageBleedWidth;
    }

    public int getPageHeight() {
        return mPageHeight;
    }

    public int getPageTitleLenMax() {
        return mPageTitleLenMax;
    }

    public int getPageTitleLenMaxLayflat() {
        return mPageTitleLenMaxLayflat;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this format.
     */
    public ArrayList<PageItemRect> getPageTitleRects(boolean isLayflat) {
        
        if(isLayflat)
            return mPageTitleRectsLayflat;
        else
            return mPageTitleRects;
    }

    public int getPageWidth() {
        return mPageWidth;
    }

    public int getSpreadWidth() {
        return mSpreadWidth;
    }

    public double getTextCenterThreshold() {
        return mTextCenterThreshold;
    }

}
