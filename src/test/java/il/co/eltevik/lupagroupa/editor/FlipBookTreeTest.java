package il.co.eltevik.lupagroupa.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.theme.ThemeInfo;
import il.co.eltevik.protocol.groupa.BookTreeV3;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = LupaApplication.class)
public class FlipBookTreeTest {
    /** Each folder as "id type pivot size layout", depth first; the padding nulls are left out. */
    private static List<String> describe(List<BookTreeV3.BookTreeFolder> folders, List<String> out) {
        for (BookTreeV3.BookTreeFolder f : folders) {
            if (f == null) continue;
            out.add(f.getId() + " " + f.getType() + " " + f.getPivot().getX() + "," + f.getPivot().getY() + " " + f.getSize() + " " + f.getLayoutId());
            if (f.getChildFolders() != null) describe(f.getChildFolders(), out);
        }
        return out;
    }

    private static List<String> images(BookTreeV3.TreeSubTree subTree) {
        List<String> out = new ArrayList<>();
        for (BookTreeV3.BookTreeImage image : subTree.getTreeImages()) {
            out.add(image.getId() + " " + image.getUniqueId() + " " + image.getImageName());
        }
        return out;
    }

    @Test
    public void serverTreeComesBackUnchangedFromTheEditableForm() {
        BookTreeV3.Tree source = EditorTrees.serverTree().getTree();
        BookTreeV3.Tree back = EditorTrees.editableTree().toBookTree();

        assertEquals(describe(source.getCoverSubTree().getSpreadFolders(), new ArrayList<>()),
                describe(back.getCoverSubTree().getSpreadFolders(), new ArrayList<>()));
        assertEquals(describe(source.getBookSubTree().getSpreadFolders(), new ArrayList<>()),
                describe(back.getBookSubTree().getSpreadFolders(), new ArrayList<>()));
        assertEquals(images(source.getCoverSubTree()), images(back.getCoverSubTree()));
        assertEquals(images(source.getBookSubTree()), images(back.getBookSubTree()));
        assertEquals(10, back.getCoverSubTree().getNextFolderId());
        // New folders of the pages are numbered after the largest id the pages hold.
        assertEquals(33, back.getBookSubTree().getNextFolderId());
        assertEquals("BOTTOM_MARGIN", back.getInfoCoverPosition());
    }

    @Test
    public void countsPrintedPagesAndThemeOfTheCover() {
        FlipBookTree tree = EditorTrees.editableTree();

        // The first spread holds two pages, the last spread one.
        assertEquals(3, tree.countBookPages());
        assertEquals(3, tree.getAvailablePageCount(null));
        ThemeInfo theme = tree.getThemeInfo();
        assertEquals("blue", theme.getCoverTheme());
        assertEquals(5, theme.getLayoutId());
    }

    @Test
    public void cloneIsEqualAndEditsDoNotReachTheSource() {
        FlipBookTree tree = EditorTrees.editableTree();
        FlipBookTree copy = tree.clone();
        assertEquals(tree, copy);

        copy.getPages().get(1).getPageItems().get(0).getPageItems().remove(0);
        assertNotEquals(tree, copy);
        assertEquals(2, tree.getPages().get(1).getPageItems().get(0).getPageItems().size());
    }
}
