package il.co.eltevik.lupagroupa.editor;

import com.google.gson.Gson;

import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

/**
 * The book tree the editor tests edit: a cover with one image, a spread with two images on the
 * left and an empty slot on the right, and a spread with one image on the left.
 */
final class EditorTrees {
    static BookTreeV3 serverTree() {
        return new Gson().fromJson(new InputStreamReader(EditorTrees.class.getResourceAsStream("/editor/book_tree.json"),
                StandardCharsets.UTF_8), BookTreeV3.class);
    }

    static FlipBookTree editableTree() {
        return new FlipBookTree((LupaApplication) RuntimeEnvironment.getApplication(), serverTree(), new ArrayList<>());
    }

    /** The editing state over the tree, with a one-slot and a two-slot page layout. */
    static PageEditCacheItem cacheItem(FlipBookTree tree) {
        PageItemPercentRectContainer full = new PageItemPercentRectContainer(1, PageItemPercentRect.UNIT_RECT, "IMAGE", null);
        PageItemPercentRectContainer top = new PageItemPercentRectContainer(1, new PageItemPercentRect(0.1, 0.1, 0.8, 0.4), "IMAGE", null);
        PageItemPercentRectContainer bottom = new PageItemPercentRectContainer(2, new PageItemPercentRect(0.1, 0.6, 0.8, 0.3), "IMAGE", null);
        ArrayList<LayoutPageItem> layouts = new ArrayList<>(Arrays.asList(
                new LayoutPageItem(31, false, new ArrayList<>(Arrays.asList(full)), null, 31, "A"),
                new LayoutPageItem(11, false, new ArrayList<>(Arrays.asList(top, bottom)), null, 11, "A")));
        BookTreeV3.FontsResources pageFont = new Gson().fromJson(
                "{\"m_font_category\": \"PAGE\", \"m_base\": {\"m_family\": \"opensans\", \"m_font_size_px\": 40}, \"m_arabic\": {}, \"m_cirilic\": {}}",
                BookTreeV3.FontsResources.class);
        return new PageEditCacheItem(tree, null, new ArrayList<AlbumImage>(), null, true, 50, 0, layouts,
                new ArrayList<>(), new ArrayList<>(Arrays.asList(new FlipPageFontResource(pageFont))), null);
    }
}
