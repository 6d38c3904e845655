package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.flipbook.CurlView;
import il.co.eltevik.lupagroupa.editor.BookEditorFragment;
import il.co.eltevik.lupagroupa.editor.DropView;
import il.co.eltevik.lupagroupa.editor.PageEditViewHolder;
import il.co.eltevik.lupagroupa.editor.PagesEditFragment;
import il.co.eltevik.lupagroupa.editor.PagesMoveViewHolder;
import il.co.eltevik.lupagroupa.editor.SpreadEditorFragment;
import il.co.eltevik.lupagroupa.editor.SpreadFooter;
import stubserver.ServerState;
import stubserver.StubServer;
import stubserver.stories.StoriesServer;

/** The editors, reached as the app reaches them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    StubServer server;
    ServerState.User user;
    ServerState.Album album;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /** The user, logged in, at the app's first screen; then the user's album of two photos. */
    MainActivity start() {
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        activity = StartDriver.startToFirstScreen(server);
        album = server.state.newAlbum(user);
        album.type = "REGULAR";
        album.name = "Trip";
        server.state.addImage(album, user, jpeg(80, 60));
        server.state.addImage(album, user, jpeg(60, 80));
        return activity;
    }

    /** The album as the image list holds it (the answer to its albumsbyeventtoken). */
    Album appAlbum() {
        return new Album(activity.getLupaApplication().getProtocol()
                .fetchAlbum(album.token, false, true, false, null, false, false).blockingGet().getPayload());
    }

    void openScreen(String name) {
        StartDriver.runUntil(() -> name.equals(activity.getScreenManager().getCurrentScreen()));
    }

    @Test
    public void aPhotosNewCaptionIsSavedOnTheServer() {
        start();
        ServerState.Image image = album.images.get(1);
        activity.getScreenManager().showImage(appAlbum(), image.id, null);
        openScreen("PHOTO_EDITOR");
        // The photo (a portrait one) leaves its buttons on the screen.
        View rotate = activity.findViewById(ViewIds.photoEditor_rotate_button);
        StartDriver.runUntil(rotate::isEnabled);
        int[] at = new int[2];
        rotate.getLocationInWindow(at);
        assertTrue(at[1] + rotate.getHeight() <= activity.getWindow().getDecorView().getHeight());

        click(activity.getString(R.string.photo_editor_caption));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(LupaGroupResourceIds.textEditInput)).setText("At the beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> true);
        // The toolbar's Next action (its title reads the same word), enabled once the screen has settled.
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));

        StartDriver.runUntil(() -> "At the beach".equals(image.text) && !"PHOTO_EDITOR".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** The album's book as the server made it (the editor tests' tree, under this album's token). */
    void withBookTree() {
        JsonObject book = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/editor/book_tree.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject tree = book.getAsJsonObject("m_treeV5");
        tree.addProperty("m_album_token", album.token);
        album.creationTime = tree.get("m_creationTime").getAsString();
        if (withPageText) {
            addPageText(tree, book.getAsJsonObject("m_treeV5Resources"));
        }
        if (withTitleRoom) {
            // The first inner spread's left page has a background whose frame holds a title.
            JsonObject resources = book.getAsJsonObject("m_treeV5Resources").getAsJsonObject("m_album_resources");
            resources.getAsJsonArray("m_frames_resources").add(JsonParser.parseString("{\"m_frame_name\": \"plain\", \"m_font_color\": \"#FF000000\", \"m_font_opacity\": 1}"));
            resources.getAsJsonArray("m_bg_resources").add(JsonParser.parseString("{\"m_unique_id\": 50, \"m_bg_category\": \"LEFT_PAGE_BG\", \"m_color_im_id\": \"#FFFFFFFF\","
                    + " \"m_bg_opacity\": 1, \"m_image_frames_names\": [\"plain\"], \"m_page_text_frames_names\": [\"plain\"]}"));
            tree.getAsJsonObject("m_book_subtree").getAsJsonArray("m_spread_folders").get(0).getAsJsonObject().getAsJsonArray("m_child_folders").get(0).getAsJsonObject()
                    .add("m_background", JsonParser.parseString("{\"m_unique_id\": 50, \"m_color_im_id\": \"#FFFFFFFF\", \"m_bg_opacity\": 1}"));
        }
        if (withTwoPhotoLayout) {
            book.getAsJsonObject("m_treeV5Resources").getAsJsonObject("m_album_resources").getAsJsonArray("m_layouts_for_album").add(JsonParser.parseString("{\"m_ID\": 15,"
                    + " \"m_baseID\": 15, \"m_family\": \"fam\", \"m_containers\": [{\"ID\": 1, \"family\": \"IMAGE\", \"x\": 100, \"y\": 100, \"width\": 800, \"height\": 350},"
                    + " {\"ID\": 2, \"family\": \"IMAGE\", \"x\": 100, \"y\": 550, \"width\": 800, \"height\": 350}]}"));
        }
        // The tree's photos a to d are the album's photos (two more for c and d), as the server's tree names them.
        String treeText = tree.toString();
        server.state.addImage(album, user, jpeg(80, 40));
        server.state.addImage(album, user, jpeg(80, 80));
        for (int i = 0; i < 4; i++) {
            treeText = treeText.replace("\"" + (char) ('a' + i) + ".jpg\"", "\"" + album.images.get(i).id + ".jpg\"");
        }
        treeText = addSpreads(treeText);
        album.tree = treeText;
        album.treeResources = book.get("m_treeV5Resources").toString();
    }

    /** Set before the book opens: this many more spreads, each with one more photo of the album on its left page. */
    int extraSpreads;

    String addSpreads(String treeText) {
        JsonObject tree = JsonParser.parseString(treeText).getAsJsonObject();
        JsonObject subtree = tree.getAsJsonObject("m_book_subtree");
        for (int k = 0; k < extraSpreads; k++) {
            server.state.addImage(album, user, jpeg(60 + k, 60));
            int id = 100 + 10 * k;
            subtree.getAsJsonArray("m_spread_folders").add(JsonParser.parseString("{\"m_folderID\": " + id + ", \"m_type\": \"SPREAD_TYPE\", \"m_layoutID\": 0,"
                    + " \"m_pivot\": {\"X\": 1000, \"Y\": 500}, \"m_size\": \"2000, 1000\", \"m_child_folders\": [{\"m_folderID\": " + (id + 1) + ","
                    + " \"m_type\": \"LEFT_REGION_TYPE\", \"m_layoutID\": 13, \"m_pivot\": {\"X\": 500, \"Y\": 500}, \"m_size\": \"1000, 1000\","
                    + " \"m_child_folders\": [{\"m_folderID\": " + (id + 2) + ", \"m_type\": \"IMAGE_TYPE\", \"m_layoutID\": 1, \"m_pivot\": {\"X\": 500, \"Y\": 500},"
                    + " \"m_size\": \"800, 800\"}]}]}"));
            subtree.getAsJsonArray("m_tree_tmages").add(JsonParser.parseString("{\"m_unique_id\": " + (200 + k) + ", \"m_folderID\": " + (id + 2) + ","
                    + " \"m_image_name\": \"" + album.images.get(4 + k).id + ".jpg\", \"m_medium_width_px\": 800, \"m_medium_height_px\": 800,"
                    + " \"m_crop_rect\": {\"X\": 0, \"Y\": 0, \"Width\": 1, \"Height\": 1}, \"m_orientation\": \"JPEG_NORMAL\", \"m_image_opacity\": 1}"));
            subtree.addProperty("m_next_folderID", id + 10);
        }
        return tree.toString();
    }

    /** Set before the book opens: the first inner spread's left page holds a text in its layout. */
    boolean withPageText;

    /** Set before the book opens: the album's layouts have one for two photos. */
    boolean withTwoPhotoLayout;

    /** Set before the book opens: the first inner spread's left page has room for a title. */
    boolean withTitleRoom;

    /**
     * The text "Our trip" in the left page's layout (its third container, under the photos), with the
     * page and caption fonts, that layout and another for the same photos and text among the album's resources.
     */
    static void addPageText(JsonObject tree, JsonObject resources) {
        JsonObject subtree = tree.getAsJsonObject("m_book_subtree");
        JsonObject left = subtree.getAsJsonArray("m_spread_folders").get(0).getAsJsonObject()
                .getAsJsonArray("m_child_folders").get(0).getAsJsonObject();
        left.getAsJsonArray("m_child_folders").add(JsonParser.parseString("{\"m_folderID\": 26, \"m_type\": \"TEXT_IN_LAYOUT_TYPE\","
                + " \"m_layoutID\": 3, \"m_pivot\": {\"X\": 500, \"Y\": 900}, \"m_size\": \"800, 160\","
                + " \"m_textbox\": {\"m_font_color\": \"#FF000000\", \"m_font_opacity\": 1, \"m_text_bg_color\": \"#FFFFFFFF\", \"m_text_bg_opacity\": 0}}"));
        String font = "{\"m_family\": \"OpenSans\", \"m_font_size_px\": 30}";
        subtree.getAsJsonArray("m_tree_texts").add(JsonParser.parseString("{\"m_folderID\": 26, \"m_text\": {\"m_text_str\": \"Our trip\","
                + " \"m_default_font\": " + font + ", \"m_base\": " + font + ", \"m_arabic\": " + font + ", \"m_cirilic\": " + font + ","
                + " \"m_direction\": \"LTR\", \"m_width\": 800, \"m_height\": 160, \"m_horizontal_alignment\": \"LEFT\", \"m_vertcal_alignment\": \"CENTER\"}}"));
        JsonObject album = resources.getAsJsonObject("m_album_resources");
        for (String category : new String[] {"PAGE", "IMAGE"}) {
            album.getAsJsonArray("m_fonts_resources").add(JsonParser.parseString("{\"m_font_category\": \"" + category + "\", \"m_font_name\": \"OpenSans\","
                    + " \"m_base\": " + font + ", \"m_arabic\": " + font + ", \"m_cirilic\": " + font + "}"));
        }
        album.getAsJsonArray("m_layouts_for_album").add(JsonParser.parseString("{\"m_ID\": 11, \"m_baseID\": 11, \"m_family\": \"fam\", \"m_containers\": ["
                + "{\"ID\": 1, \"family\": \"IMAGE\", \"x\": 100, \"y\": 100, \"width\": 800, \"height\": 400},"
                + " {\"ID\": 2, \"family\": \"IMAGE\", \"x\": 100, \"y\": 550, \"width\": 800, \"height\": 250},"
                + " {\"ID\": 3, \"family\": \"TEXT\", \"x\": 100, \"y\": 820, \"width\": 800, \"height\": 160}]}"));
        // Another layout for the same photos and text: the photos side by side.
        album.getAsJsonArray("m_layouts_for_album").add(JsonParser.parseString("{\"m_ID\": 14, \"m_baseID\": 14, \"m_family\": \"fam\", \"m_containers\": ["
                + "{\"ID\": 1, \"family\": \"IMAGE\", \"x\": 100, \"y\": 100, \"width\": 380, \"height\": 650},"
                + " {\"ID\": 2, \"family\": \"IMAGE\", \"x\": 520, \"y\": 100, \"width\": 380, \"height\": 650},"
                + " {\"ID\": 3, \"family\": \"TEXT\", \"x\": 100, \"y\": 820, \"width\": 800, \"height\": 160}]}"));
    }

    /** The book editor the app opens after a flip-book's edit or an album's duplication. */
    void openBookEditor() {
        withBookTree();
        activity.getScreenManager().openAlbumEditor("edit-session", album.token, 0);
        openScreen("BOOK_EDITOR");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Trip"));
    }

    @Test
    public void theBookEditorSavesTheBookTree() {
        start();
        openBookEditor();
        String before = album.creationTime;

        click(activity.getString(R.string.book_editor_save));

        StartDriver.runUntil(() -> !before.equals(album.creationTime));
        JsonObject saved = JsonParser.parseString(album.tree).getAsJsonObject();
        assertEquals(album.creationTime, saved.get("m_creationTime").getAsString());
        assertEquals(2, saved.getAsJsonObject("m_book_subtree").getAsJsonArray("m_spread_folders").size());
    }

    /**
     * A save made elsewhere since the editor loaded makes the server refuse the older tree; the
     * editor offers to reload, and reloading fetches the album's tree again.
     */
    @Test
    public void aTreeSavedElsewhereMeanwhileIsRefusedAndReloaded() {
        start();
        openBookEditor();
        synchronized (server.state) {
            JsonObject tree = JsonParser.parseString(album.tree).getAsJsonObject();
            tree.addProperty("m_creationTime", "2025-05-05T05:05:05.000Z");
            album.tree = tree.toString();
            album.creationTime = "2025-05-05T05:05:05.000Z";
        }

        click(activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(StartDriver.findShown(dialog.getWindow().getDecorView(), activity.getString(StringIds.conflictTitle)));
        assertEquals("The book was changed elsewhere", AccountTest.dialogTitle());
        assertEquals("2025-05-05T05:05:05.000Z", album.creationTime);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> server.getReceived().stream().filter(r -> "gettreelayouts3".equals(r.param("method"))).count() == 2);
        assertEquals("2025-05-05T05:05:05.000Z", album.creationTime);

        // The reloaded tree carries the newer creation time, so the next save is taken.
        BookEditorFragment editor = (BookEditorFragment) activity.getScreenManager().currentFragment();
        StartDriver.runUntil(() -> "2025-05-05T05:05:05.000Z".equals(editor.cacheItem.getTreeData().getCreationTime()));
        click(activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> !"2025-05-05T05:05:05.000Z".equals(album.creationTime));
    }

    /**
     * A closed album's book, from the album list's Edit: a spread changed and opened again (which keeps an autosave),
     * then the book saved. The list's Buy goes on to the book's own checks (its empty frame), not "still editing".
     */
    @Test
    public void aSavedBookIsNotStillEditingForTheListsBuy() {
        openPagesFromTheList();
        for (int i = 0; i < 2; i++) {
            changeInnerSpreadsLayout();
        }
        openScreen("PAGES_EDIT");
        saveFromPages();
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains(activity.getString(R.string.book_editor_saved)));
        assertNotNull(StartDriver.findShown(buyFromTheList(), activity.getString(StringIds.empty_slots_ok)));
    }

    /**
     * A book left unsaved (its changed spread opened again, which keeps an autosave): the list's Buy says "still
     * editing", and its Open editor opens the book as the user left it, whose Save keeps the change.
     */
    @Test
    public void theListsStillEditingOpensTheBookAsLeft() {
        openPagesFromTheList();
        changeInnerSpreadsLayout();
        openInnerSpreadFromPages();
        spreadsNext();
        openScreen("PAGES_EDIT");
        activity.onBackPressed();
        openScreen("BOOK_EDITOR");
        activity.onBackPressed();
        // The book editor asks before it leaves the change not saved; the user leaves.
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.unsavedChangesMessage)));
        StartDriver.tap(StartDriver.findShown(buyOnTheList(), activity.getString(StringIds.session_ok)));
        openScreen("BOOK_EDITOR");
        String before = album.creationTime;
        click(activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> !before.equals(album.creationTime));
        JsonObject left = JsonParser.parseString(album.tree).getAsJsonObject().getAsJsonObject("m_book_subtree").getAsJsonArray("m_spread_folders")
                .get(0).getAsJsonObject().getAsJsonArray("m_child_folders").get(0).getAsJsonObject();
        assertEquals(14, left.get("m_layoutID").getAsInt());
    }

    /** A book whose last spread has an empty frame: the list's Buy, its Fill them, then Edit pages shows that spread. */
    @Test
    public void fillThemShowsTheEmptyFramesSpreadInThePageList() {
        extraSpreads = 12;
        start();
        withBookTree();
        JsonObject tree = JsonParser.parseString(album.tree).getAsJsonObject();
        com.google.gson.JsonArray spreads = tree.getAsJsonObject("m_book_subtree").getAsJsonArray("m_spread_folders");
        spreads.add(spreads.remove(0));
        album.tree = tree.toString();
        album.status = "CLOSED";
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuProjects));
        StartDriver.tap(StartDriver.findShown(buyOnTheList(), activity.getString(StringIds.empty_slots_ok)));
        openScreen("BOOK_EDITOR");
        click(activity.getString(R.string.book_editor_edit_page));
        openScreen("PAGES_EDIT");
        closeTutorial();
        RecyclerView list = activity.findViewById(R.id.pagesEditList);
        StartDriver.runUntil(() -> list.getChildCount() > 0);
        assertNotNull(list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1));
    }

    /** Back from the book editor with a spread changed and not saved asks first, as the spread editor asks; Stay stays. */
    @Test
    public void leavingTheBookEditorWithAChangeNotSavedAsksFirst() {
        withPageText = true;
        start();
        openBookEditor();
        click(activity.getString(R.string.book_editor_edit_page));
        changeInnerSpreadsLayout();
        openScreen("PAGES_EDIT");
        activity.onBackPressed();
        openScreen("BOOK_EDITOR");
        activity.onBackPressed();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.unsavedChangesTitle)) != null);
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.discardChanges)));
        StartDriver.runUntil(() -> true);
        assertEquals("BOOK_EDITOR", activity.getScreenManager().getCurrentScreen());
    }

    /** A closed album's book, from the album list's Edit: its page list, the tutorial closed. */
    void openPagesFromTheList() {
        withPageText = true;
        start();
        withBookTree();
        album.status = "CLOSED";
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuProjects));
        openScreen("ALBUM_LIST");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Trip"));
        View row = AlbumsTest.rowOf(activity, "Trip");
        StartDriver.tap(row.findViewById(IdRes.album_more_button));
        StartDriver.tap(StartDriver.findShown(row, activity.getString(R.string.album_menu_edit)));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.book_editor_edit_page)) != null);
        click(activity.getString(R.string.book_editor_edit_page));
        openScreen("PAGES_EDIT");
        closeTutorial();
    }

    /** From the page list, the first inner spread put in its other layout, and the spread's Next. */
    void changeInnerSpreadsLayout() {
        openInnerSpreadFromPages();
        StartDriver.tap(activity.findViewById(IdRes.layoutsTab));
        RecyclerView layouts = activity.findViewById(LupaGroupResourceIds.pagesList);
        StartDriver.runUntil(() -> layouts.getChildCount() == 2);
        StartDriver.tap(layouts.getChildAt(layouts.getChildAt(0).isSelected() ? 1 : 0));
        spreadsNext();
    }

    /** The spread's Next (the album list below has one of its own). */
    void spreadsNext() {
        StartDriver.runUntil(() -> GalleryTest.shownById(activity.getWindow().getDecorView(), IdRes.actionLabel) != null
                && GalleryTest.shownById(activity.getWindow().getDecorView(), IdRes.actionLabel).isEnabled());
        StartDriver.tap(GalleryTest.shownById(activity.getWindow().getDecorView(), IdRes.actionLabel));
    }

    /** From the book editor back to the album list, whose Buy: the dialog it shows. */
    View buyFromTheList() {
        activity.onBackPressed();
        return buyOnTheList();
    }

    /** The album list's Buy: the dialog it shows. */
    View buyOnTheList() {
        openScreen("ALBUM_LIST");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains(activity.getString(R.string.album_buy)));
        click(activity.getString(R.string.album_buy));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * The book editor's Edit pages opens the page list (the album's title row) under its stories
     * header, its pages' photos drawn; Move pages shows the pages to move, and Done goes back to the list.
     */
    @Test
    public void thePagesListShowsItsStoriesAndItsPagesToMove() throws Exception {
        try (StoriesServer stories = new StoriesServer()) {
            stories.addStory(stories.addGroup("tok-editor", "g1", "Editing tips"), "s1", "Drag photos", null);
            server.state.setPeltedorScreen("book_editor", true, "tok-editor", null, null);
            start();
            activity.getLupaApplication().getSettings().peltedorListHost.setValue(stories.url());
            openBookEditor();

            click(activity.getString(R.string.book_editor_edit_page));
            openScreen("PAGES_EDIT");
            // The stand-in stories server notes a request after it has answered it.
            StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Editing tips") && !stories.received().isEmpty());
            assertEquals("/sdk/v1/story_groups/tok-editor", stories.received().get(0).path);

            // Each mode's first view shows its tutorial, once.
            closeTutorial();
            // Under the title, the cover's row shows its page, the photos drawn in the page's box.
            RecyclerView list = activity.findViewById(R.id.pagesEditList);
            StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
            PageEditViewHolder cover = (PageEditViewHolder) list.findViewHolderForAdapterPosition(2);
            assertEquals(cover.ratioLayout.getHeight(), cover.imageContainer.getHeight());
            assertEquals(true, cover.imageContainer.getHeight() > 0);
            // The first spread's row, its pages with their footers under them, fits in the list.
            StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
            assertEquals(true, list.findViewHolderForAdapterPosition(3).itemView.getHeight() <= list.getHeight());
            click(activity.getString(R.string.pages_edit_move));
            PagesEditFragment pages = (PagesEditFragment) activity.getScreenManager().currentFragment();
            StartDriver.runUntil(() -> pages.moveMode && StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.pages_edit_done)) != null);
            closeTutorial();
            click(activity.getString(R.string.pages_edit_done));
            StartDriver.runUntil(() -> !pages.moveMode && StartDriver.visibleText(activity).contains("Trip"));
            click(activity.getString(R.string.pages_edit_move));
            StartDriver.runUntil(() -> pages.moveMode);
            assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("TUTORIAL_HOST"));
        }
    }

    /** The pages editor's tutorial, once it shows, closed by its close button. */
    void closeTutorial() {
        androidx.fragment.app.FragmentManager screens = activity.getSupportFragmentManager();
        StartDriver.runUntil(() -> screens.findFragmentByTag("TUTORIAL_HOST") != null && screens.findFragmentByTag("TUTORIAL_HOST").getView() != null);
        StartDriver.tap(screens.findFragmentByTag("TUTORIAL_HOST").getView().findViewById(LupaGroupResourceIds.tutorialCloseButton));
        StartDriver.runUntil(() -> screens.findFragmentByTag("TUTORIAL_HOST") == null);
    }

    /**
     * In the page list's move mode, a page's photos region long-pressed and dropped on the next page's
     * swaps the two pages, and a page's delete overlay takes it out; the book's save sends both.
     */
    @Test
    public void aPageMovedAndAPageDeletedInTheMoveListAreInTheSavedBook() {
        extraSpreads = 12;
        start();
        openBookEditor();
        click(activity.getString(R.string.book_editor_edit_page));
        openScreen("PAGES_EDIT");
        closeTutorial();
        click(activity.getString(R.string.pages_edit_move));
        closeTutorial();
        RecyclerView list = activity.findViewById(R.id.pagesEditList);
        // The user scrolls to the third and fourth inner spreads (rows 3 and 4).
        StartDriver.runUntil(() -> list.getChildCount() > 0);
        ((androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(4, list.getHeight() / 3);
        StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(3) != null && list.findViewHolderForAdapterPosition(4) != null);

        // The user long-presses the region of the third inner spread and drags it onto the fourth's.
        List<DropView> from = new ArrayList<>();
        dropViews(list.findViewHolderForAdapterPosition(3).itemView, from);
        List<DropView> to = new ArrayList<>();
        dropViews(list.findViewHolderForAdapterPosition(4).itemView, to);
        long now = SystemClock.uptimeMillis();
        from.get(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        dropOn(list, () -> to.get(0));

        // Then taps the delete overlay of the sixth inner spread.
        list.scrollToPosition(6);
        StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(6) != null
                && ((PagesMoveViewHolder) list.findViewHolderForAdapterPosition(6)).getOverlay().isShown());
        StartDriver.tap(((PagesMoveViewHolder) list.findViewHolderForAdapterPosition(6)).getOverlay());

        activity.onBackPressed();
        openScreen("BOOK_EDITOR");
        String before = album.creationTime;
        click(activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> !before.equals(album.creationTime));
        List<String> expected = new ArrayList<>(List.of(album.images.get(1).id, album.images.get(3).id));
        for (int k : new int[] {1, 0, 2, 4, 5, 6, 7, 8, 9, 10, 11}) {
            expected.add(album.images.get(4 + k).id);
        }
        assertEquals(expected, firstImages(JsonParser.parseString(album.tree).getAsJsonObject().getAsJsonObject("m_book_subtree")));
    }

    /**
     * In the page list, the second inner spread's photo long-pressed and dropped on page 1's footer (its Add photos,
     * while the drag lasts) moves to page 1; the book's save sends it there.
     */
    @Test
    public void aPhotoDraggedOntoAnotherPagesFooterInThePageListMovesThere() {
        withTwoPhotoLayout = true;
        RecyclerView list = longPressSecondSpreadsPhoto();
        dropOn(list, () -> StartDriver.findShown(list.findViewHolderForAdapterPosition(3).itemView, activity.getString(StringIds2.footer_add)));

        JsonObject page = saveFromPages().getAsJsonArray("m_spread_folders").get(0).getAsJsonObject().getAsJsonArray("m_child_folders").get(1).getAsJsonObject();
        assertEquals(2, page.getAsJsonArray("m_child_folders").size());
    }

    /**
     * The book the server makes of an open album's photos, one a page, has its theme's layouts: while page 1's photo is
     * dragged in the page list, page 2's footer offers to add it (not "The page is full at 0 photos").
     */
    @Test
    public void whileAnOpenAlbumsPhotoIsDraggedInThePageListAPageOfOnePhotoIsNotFull() {
        start();
        server.state.addImage(album, user, jpeg(80, 40));
        activity.getScreenManager().openAlbumEditor("edit-session", album.token, 0);
        openScreen("BOOK_EDITOR");
        RecyclerView list = longPressInPageList(3, false);
        dropOn(list, () -> {
            View add = StartDriver.findShown(((PageEditViewHolder) list.findViewHolderForAdapterPosition(3)).getRightFooter(), activity.getString(StringIds2.footer_add));
            assertNotNull("page 2, one photo on it, is not full", add);
            return add;
        });
    }

    /** From the start, the page list scrolled to the second inner spread (row 4), whose photo the user long-presses. */
    RecyclerView longPressSecondSpreadsPhoto() {
        start();
        openBookEditor();
        return longPressInPageList(4, true);
    }

    /** From the book editor, its page list (row 3, a drop's target, and this row shown), where the user long-presses this row's first or last photo. */
    RecyclerView longPressInPageList(int row, boolean last) {
        click(activity.getString(R.string.book_editor_edit_page));
        openScreen("PAGES_EDIT");
        closeTutorial();
        RecyclerView list = activity.findViewById(R.id.pagesEditList);
        list.scrollToPosition(row);
        StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(3) != null && list.findViewHolderForAdapterPosition(row) != null);
        List<DropView> photos = new ArrayList<>();
        dropViews(((PageEditViewHolder) list.findViewHolderForAdapterPosition(row)).imageContainer, photos);
        long now = SystemClock.uptimeMillis();
        photos.get(last ? photos.size() - 1 : 0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return list;
    }

    /**
     * In the page list, the second inner spread's photo long-pressed and dropped on its own page's footer (its Delete,
     * while the drag lasts) leaves the page for the photos waiting to be placed (as in the spread editor, whose
     * stack it opens to); its slot goes out empty with the book.
     */
    @Test
    public void aPhotoDraggedOntoItsOwnPagesFooterInThePageListWaitsToBePlaced() {
        RecyclerView list = longPressSecondSpreadsPhoto();
        dropOn(list, () -> StartDriver.findShown(((PageEditViewHolder) list.findViewHolderForAdapterPosition(4)).getLeftFooter(), activity.getString(StringIds2.footer_delete)));

        StartDriver.tap(((PageEditViewHolder) list.findViewHolderForAdapterPosition(4)).getLeftFooter());
        openScreen("SPREAD_EDITOR");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("5 photos waiting to be placed"));

        JsonObject left = saveFromSpread().getAsJsonArray("m_spread_folders").get(1).getAsJsonObject().getAsJsonArray("m_child_folders").get(0).getAsJsonObject();
        assertEquals("EMPTY_CONTAINER", left.getAsJsonArray("m_child_folders").get(0).getAsJsonObject().get("m_type").getAsString());
    }

    /**
     * The drag a long press started (the window's drag state) goes over the area that listens for it and is
     * dropped on the middle of the target, which the drag's start may bring up.
     */
    static void dropOn(ViewGroup area, java.util.function.Supplier<View> target) {
        Object root = area.getRootView().getParent();
        StartDriver.runUntil(() -> org.robolectric.util.ReflectionHelpers.getField(root, "mLocalDragState") != null);
        Object dragged = org.robolectric.util.ReflectionHelpers.getField(root, "mLocalDragState");
        area.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(android.view.DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
        StartDriver.runUntil(() -> true);
        int[] areaAt = new int[2];
        area.getLocationInWindow(areaAt);
        int[] targetAt = new int[2];
        target.get().getLocationInWindow(targetAt);
        float x = targetAt[0] - areaAt[0] + target.get().getWidth() / 2f;
        float y = targetAt[1] - areaAt[1] + target.get().getHeight() / 2f;
        for (int action : new int[] {android.view.DragEvent.ACTION_DRAG_LOCATION, android.view.DragEvent.ACTION_DROP, android.view.DragEvent.ACTION_DRAG_ENDED}) {
            area.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setLocalState(dragged).setX(x).setY(y).build());
        }
        StartDriver.runUntil(() -> true);
    }

    /** Each spread's first photo (its image name less ".jpg"), in the book's order. */
    static List<String> firstImages(JsonObject subtree) {
        java.util.Map<Integer, String> names = new java.util.HashMap<>();
        subtree.getAsJsonArray("m_tree_tmages").forEach(image -> names.put(image.getAsJsonObject().get("m_folderID").getAsInt(),
                image.getAsJsonObject().get("m_image_name").getAsString().replace(".jpg", "")));
        List<String> first = new ArrayList<>();
        subtree.getAsJsonArray("m_spread_folders").forEach(spread -> first.add(names.get(spread.getAsJsonObject().getAsJsonArray("m_child_folders")
                .get(0).getAsJsonObject().getAsJsonArray("m_child_folders").get(0).getAsJsonObject().get("m_folderID").getAsInt())));
        return first;
    }

    /** From the start, through the book editor's page list: the first inner page's footer opens its spread. */
    private void openFirstInnerSpread() {
        start();
        openBookEditor();
        click(activity.getString(R.string.book_editor_edit_page));
        openInnerSpreadFromPages();
    }

    /** On the page list, the user scrolls to the first inner page and taps its footer: its spread opens. */
    private void openInnerSpreadFromPages() {
        openScreen("PAGES_EDIT");
        StartDriver.runUntil(() -> ((PagesEditFragment) activity.getScreenManager().currentFragment()).cacheItem != null);
        RecyclerView list = activity.findViewById(R.id.pagesEditList);
        list.scrollToPosition(3);
        StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
        StartDriver.tap(((PageEditViewHolder) list.findViewHolderForAdapterPosition(3)).getLeftFooter());
        openScreen("SPREAD_EDITOR");
        StartDriver.runUntil(() -> ((ViewGroup) activity.findViewById(IdRes.spreadContent)).getChildCount() > 0);
    }

    /**
     * The Layouts tab swaps the photos sheet for the layouts panel (sized by PagesBottomSheet as a column's child),
     * where the page's layout shows as chosen; a tap on the other layout puts the page in it, and the book saves it.
     */
    @Test
    public void theLayoutsTabSwapsThePhotosSheetForTheLayouts() {
        withPageText = true;
        openFirstInnerSpread();
        StartDriver.tap(activity.findViewById(IdRes.layoutsTab));
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.layoutsPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.imageStackSheet).getVisibility());

        RecyclerView layouts = activity.findViewById(LupaGroupResourceIds.pagesList);
        StartDriver.runUntil(() -> layouts.getChildCount() == 2);
        assertNotEquals(layouts.getChildAt(0).isSelected(), layouts.getChildAt(1).isSelected());
        StartDriver.tap(layouts.getChildAt(layouts.getChildAt(0).isSelected() ? 1 : 0));
        JsonObject left = saveFromSpread().getAsJsonArray("m_spread_folders").get(0).getAsJsonObject().getAsJsonArray("m_child_folders").get(0).getAsJsonObject();
        assertEquals(14, left.get("m_layoutID").getAsInt());
    }

    /** The header's Add page title, tapped where it shows (below the app bar): the new title goes out with the book. */
    @Test
    public void aPageTitleIsAddedFromTheSpreadsHeader() {
        withPageText = true;
        withTitleRoom = true;
        openFirstInnerSpread();
        View button = activity.findViewById(IdRes.addTitleButton);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(LupaGroupResourceIds.textEditInput)).setText("Summer 2024");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> true);

        List<String> texts = new ArrayList<>();
        saveFromSpread().getAsJsonArray("m_tree_texts").forEach(text -> texts.add(text.getAsJsonObject().getAsJsonObject("m_text").get("m_text_str").getAsString()));
        assertEquals(true, texts.contains("Summer 2024"));
    }

    /**
     * A spread's photo long-pressed and dragged onto the spread's footer (its Delete, while the drag lasts)
     * leaves the page for the photos waiting to be placed; its slot goes out empty with the book.
     */
    @Test
    public void aPhotoDraggedOntoTheSpreadsFooterLeavesThePage() {
        openFirstInnerSpread();
        List<DropView> slots = new ArrayList<>();
        dropViews(activity.findViewById(IdRes.spreadContent), slots);
        long now = SystemClock.uptimeMillis();
        slots.get(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        SpreadFooter footer = activity.findViewById(IdRes.spreadFooter);
        dropOn(activity.findViewById(IdRes.spreadDropArea), () -> StartDriver.findShown(footer, activity.getString(StringIds.spread_footer_delete)));
        assertEquals(true, StartDriver.visibleText(activity).contains("5 photos waiting to be placed"));

        JsonObject left = saveFromSpread().getAsJsonArray("m_spread_folders").get(0).getAsJsonObject().getAsJsonArray("m_child_folders").get(0).getAsJsonObject();
        assertEquals("EMPTY_CONTAINER", left.getAsJsonArray("m_child_folders").get(0).getAsJsonObject().get("m_type").getAsString());
    }

    /** A page's footer in the page list opens its spread in the spread editor; Next brings the list back. */
    @Test
    public void aPagesFooterOpensItsSpreadInTheSpreadEditor() {
        openFirstInnerSpread();
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));
        openScreen("PAGES_EDIT");
    }

    /** A page's footer in the page list, which opens its page in the spread editor, reads Edit page. */
    @Test
    public void aPagesFooterInThePageListReadsEditPage() {
        start();
        openBookEditor();
        click(activity.getString(R.string.book_editor_edit_page));
        openScreen("PAGES_EDIT");
        RecyclerView list = activity.findViewById(R.id.pagesEditList);
        list.scrollToPosition(3);
        StartDriver.runUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
        click(activity.getString(StringIds2.footer_edit_page));
        openScreen("SPREAD_EDITOR");
    }

    /**
     * A photo tapped in the spread opens in the page image editor; its new caption comes back to the spread
     * and goes to the server with the book's save.
     */
    @Test
    public void aSpreadsPhotoOpensInTheImageEditorAndComesBack() {
        openSpreadsPhoto();
        click(activity.getString(R.string.photo_editor_caption));
        ((EditText) activity.findViewById(R.id.et_text_input)).setText("At the lake");
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));
        openScreen("SPREAD_EDITOR");

        // The photo's new caption is in the spread's tree, which the book's save sends.
        JsonObject saved = saveFromSpread();
        List<String> captions = new ArrayList<>();
        saved.getAsJsonArray("m_tree_tmages").forEach(image -> captions.add(image.getAsJsonObject().has("m_text")
                ? image.getAsJsonObject().getAsJsonObject("m_text").get("m_text_str").getAsString() : ""));
        assertEquals(true, captions.contains("At the lake"));
    }

    /** The first inner spread's first photo (of a book whose resources name its caption font), tapped: the page image editor, ready. */
    void openSpreadsPhoto() {
        withPageText = true;
        openFirstInnerSpread();
        // The user taps the spread's slots until one holds a photo (a tap on a region does nothing).
        List<DropView> slots = new ArrayList<>();
        dropViews(activity.findViewById(IdRes.spreadContent), slots);
        for (int i = 0; i < slots.size() && "SPREAD_EDITOR".equals(activity.getScreenManager().getCurrentScreen()); i++) {
            long now = SystemClock.uptimeMillis();
            slots.get(i).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            slots.get(i).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            StartDriver.runUntil(() -> true);
        }
        openScreen("PAGE_IMAGE_EDITOR");
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
    }

    /** The page image editor shows the slot's photo in the window; dragged down, its crop moves to the photo's top, and goes out with the book. */
    @Test
    public void aSpreadsPhotoDraggedInTheCropScreenIsSavedCropped() {
        openSpreadsPhoto();
        View photo = activity.findViewById(R.id.nv_image);
        int[] at = new int[2];
        photo.getLocationInWindow(at);
        assertTrue(photo.getHeight() > 0 && at[1] + photo.getHeight() <= activity.getWindow().getDecorView().getHeight());
        long now = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f;
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 0, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 2 * photo.getHeight(), 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 2 * photo.getHeight(), 0));
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));
        openScreen("SPREAD_EDITOR");

        JsonObject crop = saveFromSpread().getAsJsonArray("m_tree_tmages").get(0).getAsJsonObject().getAsJsonObject("m_crop_rect");
        assertEquals(0.0, crop.get("Y").getAsDouble(), 0.0);
        assertTrue(crop.get("Height").getAsDouble() < 1);
    }

    /**
     * A text in the spread's layout opens in the text editor; the changed words come back to the spread,
     * and the book editor's save sends them in the book tree. Native graphics: the layout's line limits come
     * from the font's measures, which legacy graphics give as zero.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSpreadsTextIsEditedAndSavedWithTheBook() {
        openSpreadsText();
        EditText words = activity.findViewById(R.id.fte_text_view);
        assertEquals("Our trip", words.getText().toString());
        words.setText("Our summer trip");
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));
        openScreen("SPREAD_EDITOR");
        StartDriver.runUntil(() -> StartDriver.findShown(activity.findViewById(IdRes.spreadContent), "Our summer trip") != null);

        JsonObject text = saveFromSpread().getAsJsonArray("m_tree_texts").get(0).getAsJsonObject();
        assertEquals("Our summer trip", text.getAsJsonObject("m_text").get("m_text_str").getAsString());
    }

    /** The first inner spread, whose left page's text the user taps: the text editor. */
    void openSpreadsText() {
        withPageText = true;
        openFirstInnerSpread();
        click("Our trip");
        openScreen("TEXT_EDITOR");
    }

    /** The text editor's Delete, once confirmed, takes the text off the spread and out of the saved book. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aDeletedTextLeavesTheSpreadAndTheSavedBook() {
        openSpreadsText();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(IdRes.toolbar);
        StartDriver.runUntil(() -> toolbar.getMenu().findItem(IdRes.menuDelete) != null && toolbar.getMenu().findItem(IdRes.menuDelete).isVisible());
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(IdRes.menuDelete);
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete"));

        openScreen("SPREAD_EDITOR");
        StartDriver.runUntil(() -> ((ViewGroup) activity.findViewById(IdRes.spreadContent)).getChildCount() > 0);
        assertEquals(null, StartDriver.findShown(activity.findViewById(IdRes.spreadContent), "Our trip"));
        assertEquals(0, saveFromSpread().getAsJsonArray("m_tree_texts").size());
    }

    /** Back from a changed spread, the user discards its changes: the book saves as it was. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSpreadsDiscardedChangesStayOutOfTheSavedBook() {
        openSpreadsText();
        ((EditText) activity.findViewById(R.id.fte_text_view)).setText("Our summer trip");
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));
        openScreen("SPREAD_EDITOR");
        StartDriver.runUntil(() -> StartDriver.findShown(activity.findViewById(IdRes.spreadContent), "Our summer trip") != null);
        activity.onBackPressed();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The dialog's positive button (the one that discards) carries the unsaved-changes message.
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.unsavedChangesMessage)));

        openScreen("PAGES_EDIT");
        JsonObject text = saveFromPages().getAsJsonArray("m_tree_texts").get(0).getAsJsonObject();
        assertEquals("Our trip", text.getAsJsonObject("m_text").get("m_text_str").getAsString());
    }

    /** From the spread editor, back through the page list to the book editor, whose Save sends the book; its saved pages. */
    JsonObject saveFromSpread() {
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        StartDriver.tap(activity.findViewById(IdRes.actionLabel));
        openScreen("PAGES_EDIT");
        return saveFromPages();
    }

    /** From the page list back to the book editor, whose Save sends the book; its saved pages. */
    JsonObject saveFromPages() {
        activity.onBackPressed();
        openScreen("BOOK_EDITOR");
        String before = album.creationTime;
        click(activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> !before.equals(album.creationTime));
        return JsonParser.parseString(album.tree).getAsJsonObject().getAsJsonObject("m_book_subtree");
    }

    static void dropViews(View view, List<DropView> found) {
        if (view instanceof DropView) {
            found.add((DropView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dropViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The flip-book link opens the album's book in the flip-book preview, with its pages and prices. */
    @Test
    public void theFlipbookLinkShowsTheBook() {
        start();
        withBookTree();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + album.token)));
        openScreen("FLIPBOOK");
        // The book's title and its prices from the server's price list.
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Trip")
                && StartDriver.visibleText(activity).stream().anyMatch(line -> line.contains("129")));
        CurlView book = activity.findViewById(R.id.flip_view);
        assertEquals(0, book.getCurrentIndex());
        assertEquals(true, book.getPageCount() > 1);
    }

    /** An open album has no saved book yet: its flip-book link shows the book the server makes of its photos so far. */
    @Test
    public void theFlipbookLinkOfAnOpenAlbumShowsItsPhotos() {
        CurlView book = openAlbumsFlipbook();
        StartDriver.runUntil(() -> book.getPageCount() > 1 && StartDriver.visibleText(activity).contains("Trip"));
    }

    /** An open album's book, saved from the flip-book's Edit book: back in the flip-book, the saved book loads. */
    @Test
    public void anOpenAlbumsSavedBookLoadsAgainInTheFlipbook() {
        openAlbumsBookEditor();
        click(activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> album.tree != null);

        activity.onBackPressed();
        openScreen("FLIPBOOK");
        CurlView saved = activity.findViewById(R.id.flip_view);
        StartDriver.runUntil(() -> saved.getPageCount() > 1 || StartDriver.visibleText(activity).contains(activity.getString(StringIds2.getDataError)));
        assertEquals(false, StartDriver.visibleText(activity).contains(activity.getString(StringIds2.getDataError)));
    }

    /**
     * An open album's book: from the page list, Edit cover applies another cover theme and goes back; the book's
     * Save is then taken (no "saved elsewhere"), and the saved book has the new cover.
     */
    @Test
    public void aCoverAppliedFromThePageListStaysInTheBooksSave() {
        openAlbumsBookEditor();
        click(activity.getString(R.string.book_editor_edit_page));
        openScreen("PAGES_EDIT");
        closeTutorial();
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(StringIds2.footer_edit_cover)) != null);
        click(activity.getString(StringIds2.footer_edit_cover));
        BookSetupTest.applySecondCoverTheme(activity);
        openScreen("PAGES_EDIT");
        activity.onBackPressed();
        openScreen("BOOK_EDITOR");

        click(activity.getString(R.string.book_editor_save));
        StartDriver.runUntil(() -> album.tree != null || (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertNotNull("the save was refused", album.tree);
        // The second cover theme offered: the stand-in's Family (soft cover).
        assertEquals("soft_family", JsonParser.parseString(album.tree).getAsJsonObject().get("m_cover_theme").getAsString());
    }

    /** From the start, the open album's flip-book, its Edit book: the book editor, its Save shown. */
    void openAlbumsBookEditor() {
        CurlView book = openAlbumsFlipbook();
        StartDriver.runUntil(() -> book.getPageCount() > 1 && activity.findViewById(R.id.edit_button).isEnabled());
        StartDriver.tap(activity.findViewById(R.id.edit_button));
        openScreen("BOOK_EDITOR");
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.book_editor_save)) != null);
    }

    /** From the start, the flip-book link of the user's open album: its book. */
    CurlView openAlbumsFlipbook() {
        start();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + album.token)));
        openScreen("FLIPBOOK");
        return activity.findViewById(R.id.flip_view);
    }

    /** The flip-book's Theme, on an open album (no cover saved yet): the cover editor opens on the album's cover photo and stays. */
    @Test
    public void theFlipbooksThemeOpensTheCoverEditorOfAnOpenAlbum() {
        CurlView book = openAlbumsFlipbook();
        StartDriver.runUntil(() -> book.getPageCount() > 1 && activity.findViewById(R.id.theme_button).isEnabled());
        StartDriver.tap(activity.findViewById(R.id.theme_button));
        openScreen("COVER_EDITOR");
        album.cover.BookCoverEditorFragment cover = (album.cover.BookCoverEditorFragment) activity.getScreenManager().currentFragment();
        StartDriver.runUntil(() -> cover.flipBookCovers != null || !"COVER_EDITOR".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals("COVER_EDITOR", activity.getScreenManager().getCurrentScreen());
    }

    /** A swipe from the right page across the spine turns the flip-book's cover to its first pages, numbered below. */
    @Test
    public void aSwipeTurnsTheFlipbooksPage() {
        start();
        withBookTree();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + album.token)));
        openScreen("FLIPBOOK");
        CurlView book = activity.findViewById(R.id.flip_view);
        StartDriver.runUntil(() -> book.getPageCount() > 1 && book.getRenderer().getPageRect(2).width() > 0);
        assertEquals(false, StartDriver.visibleText(activity).contains("01"));
        swipeLeft(book);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).containsAll(List.of("01", "02")));
        assertEquals(1, book.getCurrentIndex());
    }

    /** A photo the server no longer has: its page is drawn without it, the app says so, and the page still turns. */
    @Test
    public void aPageWhosePhotoIsGoneStillTurns() {
        start();
        withBookTree();
        album.images.remove(1);
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + album.token)));
        openScreen("FLIPBOOK");
        CurlView book = activity.findViewById(R.id.flip_view);
        StartDriver.runUntil(() -> book.getPageCount() > 1 && book.getRenderer().getPageRect(2).width() > 0);
        swipeLeft(book);
        StartDriver.runUntil(() -> book.getCurrentIndex() == 1
                && StartDriver.visibleText(activity).contains(activity.getString(StringIds2.getDataError)));
    }

    /** Drags the right page from its outer edge across the spine to the left page's outer edge. */
    static void swipeLeft(CurlView book) {
        float y = book.getRenderer().getPageRect(2).centerY();
        float right = book.getRenderer().getPageRect(2).right - 5;
        float left = book.getRenderer().getPageRect(1).left + 5;
        long now = SystemClock.uptimeMillis();
        book.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, y, 0));
        book.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (right + left) / 2, y, 0));
        book.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, left, y, 0));
    }

    /** A closed album without a book tree has no flip-book; its dialog's button adds the album to the basket. */
    @Test
    public void aClosedAlbumWithoutABookGoesToTheBasketFromTheFlipbook() {
        start();
        album.status = "CLOSED";
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + album.token)));
        String add = activity.getString(StringIds2.flipAddToBasket);
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add) != null);
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add));
        StartDriver.runUntil(() -> album.inBasket && user.basketBooks == 1);
    }

    /** The prolog page the image list opens asks the server for the album's text page. */
    @Test
    public void thePrologPageLoadsTheServersTextPage() {
        start();
        activity.getScreenManager().showEpilogPrologEditor(album.token, false, false, false);
        openScreen("EPILOG_PROLOG");
        StartDriver.runUntil(() -> server.getReceived().stream().anyMatch(r -> "getepiprotextpage".equals(r.param("method"))));
        // A page not written yet is titled with the album's name.
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Trip"));
    }

    /** Unticking only the QR code of a text page that has one, then pressing back, asks before the change is lost. */
    @Test
    public void untickingOnlyTheQrCodeAsksBeforeLeavingTheTextPage() {
        start();
        album.textPages.put(false, "{\"qrlink\": \"https://example.com/trip\"}");
        activity.getScreenManager().showEpilogPrologEditor(album.token, false, false, false);
        openScreen("EPILOG_PROLOG");
        android.widget.CheckBox qr = activity.findViewById(LupaGroupResourceIds.qrCheckbox);
        StartDriver.runUntil(qr::isChecked);
        StartDriver.tap(qr);
        StartDriver.runUntil(() -> !qr.isChecked());
        activity.onBackPressed();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(StringIds2.discardChangesTitle)));
    }

    /**
     * A personal date's photo: picked from the phone, turned in the crop screen (which looks for faces
     * again), and uploaded, cut to the date's frame, when the date is saved.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void aPersonalDatesPhotoIsCroppedAndUploadedWithTheDate() throws Exception {
        il.co.eltevik.view.CropImageView crop = openDatePhotoCrop();
        click(activity.getString(R.string.photo_editor_rotate));
        // A quarter turn to the left; the face search that follows each turn has run once it settles.
        StartDriver.runUntil(() -> crop.getCropImageData().getTotalRotation() == 270 && crop.getCropImageData().hasFaces());
        CalendarTest.next(activity, "Next");
        openScreen("CALENDAR_ADD_PERSONAL_DATE");
        CalendarTest.next(activity, "Save");

        StartDriver.runUntil(() -> user.datePictures.size() == 1);
        byte[] sent = user.datePictures.values().iterator().next();
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(List.of(311, 215), List.of(picture.getWidth(), picture.getHeight()));
        assertEquals("Wedding day", user.dates.values().iterator().next().get("text"));
    }

    /** Leaving the crop screen with a changed crop asks first; discarding it saves the date without a photo. */
    @Test
    @org.robolectric.annotation.Config(shadows = stubserver.DeviceMediaStore.HostOs.class)
    public void leavingAChangedCropAsksFirstAndDropsThePhoto() throws Exception {
        openDatePhotoCrop();
        click(activity.getString(R.string.photo_editor_rotate));
        activity.onBackPressed();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(StartDriver.findShown(dialog, activity.getString(R.string.dlg_crop_unchanged_title)));
        // Its confirming button reads dlg_crop_unchanged_message (CropActivity passes it in that place).
        StartDriver.tap(StartDriver.findShown(dialog, activity.getString(R.string.dlg_crop_unchanged_message)));

        openScreen("CALENDAR_ADD_PERSONAL_DATE");
        CalendarTest.next(activity, "Save");
        StartDriver.runUntil(() -> user.dates.size() == 1);
        assertEquals(0, user.datePictures.size());
    }

    /** From the start: a new personal date, "Wedding day" on June 21, whose picture is the phone's one photo, in the crop screen. */
    il.co.eltevik.view.CropImageView openDatePhotoCrop() throws Exception {
        start();
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        stubserver.DeviceMediaStore.install().addPhoto(activity.getExternalFilesDir(null), "Camera", "a.jpg", jpeg(1200, 900), 1700000000000L);
        // The user accepted the terms before (the terms flow itself is the album area's).
        app.settings.AppSettings settings = activity.getLupaApplication().getSettings();
        settings.licenseVersionAccepted.setValue(settings.getLicenseVersion());
        activity.getScreenManager().showCalendarPersonalDates(false);
        openScreen("CALENDAR_PERSONAL_DATE_LIST");
        click("Add a date");
        click("June");
        click("21");
        ((TextView) activity.findViewById(R.id.personal_date_name)).setText("Wedding day");

        // The date's picture: the phone's gallery, its one photo, the selection bar.
        StartDriver.tap(activity.findViewById(R.id.personal_date_image_container));
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Phone gallery") != null);
        click("Phone gallery");
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), "Camera") != null);
        click("Camera");
        RecyclerView grid = activity.findViewById(R.id.gallery_images_recycler_view);
        StartDriver.runUntil(() -> GalleryTest.photos(grid).size() == 1 && ((il.co.eltevik.lupagroupa.gallery.ImageViewHolder)
                grid.getChildViewHolder(GalleryTest.photos(grid).get(0))).isLoaded());
        StartDriver.tap(GalleryTest.photos(grid).get(0));
        StartDriver.runUntil(() -> GalleryTest.shownById(activity.getWindow().getDecorView(), IdRes.bannerTitle) != null);
        StartDriver.tap(GalleryTest.shownById(activity.getWindow().getDecorView(), IdRes.bannerTitle));

        openScreen("CALENDAR_CROP");
        il.co.eltevik.view.CropImageView crop = activity.findViewById(R.id.cropView);
        StartDriver.runUntil(() -> crop.getCropImageData() != null);
        return crop;
    }

    /** Clicks the shown view with this text (or the clickable view holding it). */
    void click(String text) {
        View view = StartDriver.findShown(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text + " in " + StartDriver.visibleText(activity), view);
        StartDriver.tap(view);
    }

    static byte[] jpeg(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width * height > 0 ? 0x3366cc + width : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

}
