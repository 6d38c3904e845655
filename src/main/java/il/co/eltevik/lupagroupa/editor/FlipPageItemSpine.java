/*
 * Represents the book spine as a page item with no state of its own beyond FlipPageItem. It can be
 * created empty, copied, or read from a BookTreeV3 folder. toBookTreeFolder writes it and its
 * children back without a caption text or box.
 */
package il.co.eltevik.lupagroupa.editor;

import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.Serializable;
import java.util.ArrayList;

public class FlipPageItemSpine extends FlipPageItem implements Serializable {
    private static final long serialVersionUID = 13;

    // copy constructor
    public FlipPageItemSpine(FlipPageItemSpine source) {
        super(source);
    }

    /**
     * Leaves all inherited state as the FlipPageItem no-argument constructor sets it.
     */
    public FlipPageItemSpine() {

    }

    // new book tree
    public FlipPageItemSpine (BookTreeV3.BookTreeFolder treeFolder, EditorBookData bookData,
                              PageItemRect absRect, boolean rightSide, int index) {
        super(treeFolder, bookData, absRect, rightSide, index);
    }

    // ----- supers -----

    @Override
    public FlipPageItemSpine clone() {
        return new FlipPageItemSpine(this);
    }

    @Override
    public BookTreeV3.BookTreeFolder toBookTreeFolder(PageItemRect rect, boolean rightSide, int index) {

        PageItemRect absRect = toAbsoluteRect(rect);

        ArrayList<BookTreeV3.BookTreeFolder> children =
                FlipPageItem.toBookTreeFolders(absRect, getPageItems(), rightSide, index);
        // The type is written unchanged, and Integer.parseInt throws NumberFormatException if the
        // id is not numeric.
        return new BookTreeV3.BookTreeFolder(Integer.parseInt(getId())
                , getType()
                , getLayoutId()
                , isLocked()
                , toPivot(absRect)
                , getSizeString()
                , getRotation()
                , getPivotType()
                , FlipPageBackground.toBookTreeBackground(mBackground)
                , null // border
                , null // text
                , FlipPageBorder.toProtocol(mBorder)
                , isHideText()
                , children);
    }
}
