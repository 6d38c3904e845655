/*
 * Bundles what the editor needs to draw one subtree of a book: the page format, the subtree's
 * image, text and background lists, and three flags. The create factory derives the flags from the
 * current subtree and the whole book and builds the format from the book. The constructor also
 * reads the guide setting from the application.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.util.ArrayList;

public class EditorBookData {

    public final FlipBookFormat format;
    public final ArrayList<BookTreeV3.BookTreeImage> images;
    public final ArrayList<BookTreeV3.BookTreeText> texts;

    public final ArrayList<BookTreeV3.TreeBackgroundUrl> backgrounds;

    public final boolean subTree;
    public final boolean rtl;
    public final boolean showGuides;

    /**
     * The lists are stored as given, with no copy made here. showGuides is read once, so a later
     * settings change does not affect an existing instance.
     */
    public EditorBookData(LupaApplication app, boolean subTree, boolean rtl, FlipBookFormat format, ArrayList<BookTreeV3.BookTreeImage> images,
                          ArrayList<BookTreeV3.BookTreeText> texts, ArrayList<BookTreeV3.TreeBackgroundUrl> backgrounds) {
        this.subTree = subTree;
        this.rtl = rtl;
        this.format = format;
        this.images = images;
        this.texts = texts;
        this.backgrounds = backgrounds;

        showGuides = app.getSettings().debugEditorShowBleed.getValue();
    }

    public static EditorBookData create(LupaApplication app, BookTreeV3.TreeSubTree currentTree, BookTreeV3 bookViewInfo) {

        // True only when the current subtree's type equals the cover type; TextUtils.equals also
        // treats two nulls as equal.
        boolean subTree = TextUtils.equals(currentTree.getSubtreeType(), BookTreeV3.TreeSubTree.coverSubTreeType);
        boolean rtl = bookViewInfo.getTree().isRtl();

        FlipBookFormat bookFormat = new FlipBookFormat(bookViewInfo);

        return new EditorBookData(app, subTree, rtl, bookFormat,
                currentTree.getTreeImages(), currentTree.getTreeTexts(), currentTree.getTreeBackgroundUrls());
    }



    public FlipBookFormat getFormat() {
        return format;
    }

    public ArrayList<BookTreeV3.BookTreeImage> getImages() {
        return images;
    }

    public ArrayList<BookTreeV3.BookTreeText> getTexts() {
        return texts;
    }

    public boolean isSubTree() {
        return subTree;
    }

    public boolean isRtl() {
        return rtl;
    }
}
