package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;
import stubserver.StubServer;

/** Setting up an album's book as it is closed: format, density, direction, theme and cover. */
@RunWith(RobolectricTestRunner.class)
public class BookSetupTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    /** Starts with the user's album "Trip" of 30 images (its product's settings, or none) and taps its order button in the album list. */
    private MainActivity closeTrip(ServerState.Album[] trip, java.util.Map<String, Object> settings) {
        return closeTrip(trip, settings, 30);
    }

    private MainActivity closeTrip(ServerState.Album[] trip, java.util.Map<String, Object> settings, int images) {
        trip[0] = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", images);
        trip[0].customSettings = settings;
        return orderTrip();
    }

    /** Starts the app and taps the order button of the album "Trip" in the album list. */
    private MainActivity orderTrip() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));
        AlbumsTest.rowOf(activity, "Trip").findViewById(IdRes.album_primary_button).performClick();
        StartDriver.runUntil(() -> true);
        return activity;
    }

    private static String screen(MainActivity activity) {
        return activity.getScreenManager().getCurrentScreen();
    }

    /** Taps the shown view with this text, once it shows. */
    private static void tapText(MainActivity activity, String text) {
        try {
            StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no " + text + " in " + StartDriver.visibleText(activity) + " on " + screen(activity));
        }
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), text));
    }

    /**
     * The current screen's next action, once the screen enables it and shows no blocking loader (a
     * tap during a request's blocking loader is ignored, and the label keeps the state of the last
     * menu build, which a reload's loader does not change).
     */
    private static void next(MainActivity activity) {
        StartDriver.runUntil(() -> nextLabel(activity) != null && nextLabel(activity).isEnabled()
                && !((BaseFragment) activity.getScreenManager().currentFragment()).isBlockingLoaderVisible(true));
        StartDriver.tap(nextLabel(activity));
    }

    /** The next action's label in the current screen's view (not a screen's before it), or null. */
    private static View nextLabel(MainActivity activity) {
        androidx.fragment.app.Fragment screen = activity.getScreenManager().currentFragment();
        View label = screen instanceof BaseFragment && screen.isResumed() && screen.getView() != null
                ? screen.getView().findViewById(IdRes.actionLabel) : null;
        return label != null && label.isShown() ? label : null;
    }

    /** The theme digest of an album of 30 photos, opened with the test designs on. */
    private MainActivity openThemeDigestWithTestDesigns() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 30);
        StartDriver.app(server).getSettings().coffeeTableTestDesigns.setValue(true);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        activity.getScreenManager().showThemeCategoriesFlow(trip.token);
        return activity;
    }

    /** The theme digest with the test designs on: a tab for each design, each tab showing only its design's categories. */
    @Test
    public void theThemeDigestShowsATabForEachDesignAndItsCategories() {
        MainActivity activity = openThemeDigestWithTestDesigns();
        StartDriver.runUntil(() -> "THEME_CATEGORIES_LIST".equals(screen(activity))
                && ((il.co.eltevik.lupagroupa.theme.ThemeDigestFragment) activity.getScreenManager().currentFragment()).shownCategories != null);
        il.co.eltevik.lupagroupa.theme.ThemeDigestFragment digest =
                (il.co.eltevik.lupagroupa.theme.ThemeDigestFragment) activity.getScreenManager().currentFragment();
        assertEquals(2, digest.shownCategories.size());

        tapText(activity, "Coffee Table");

        assertTrue(StartDriver.findShown(activity.getWindow().getDecorView(), "Personal") != null);
        assertEquals("coffee_table", digest.currentDesignId);
        assertEquals(0, digest.shownCategories.size());
    }

    /** A category tapped in the theme digest with the test designs on: its covers screen shows a tab for each design, on the digest's design. */
    @Test
    public void theThemeCoversShowATabForEachDesign() {
        MainActivity activity = openThemeDigestWithTestDesigns();

        tapText(activity, "Trips");

        StartDriver.runUntil(() -> "THEME_COVERS".equals(screen(activity))
                && ((il.co.eltevik.lupagroupa.theme.ThemeDigestCoverListFragment) activity.getScreenManager().currentFragment()).categories != null);
        il.co.eltevik.lupagroupa.theme.ThemeDigestCoverListFragment covers =
                (il.co.eltevik.lupagroupa.theme.ThemeDigestCoverListFragment) activity.getScreenManager().currentFragment();
        assertTrue(StartDriver.findShown(covers.getView(), "Personal") != null);
        assertTrue(StartDriver.findShown(covers.getView(), "Coffee Table") != null);
        assertEquals("regular", covers.currentDesign);
        assertEquals("trips", covers.categoryId);
    }

    @Test
    public void closingAnOpenAlbumAsksItsFormatDensityAndDirectionAndCarriesThemOn() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, null);
        StartDriver.runUntil(() -> "FORMAT_SELECTION".equals(screen(activity)));

        tapText(activity, "square");
        // The second format's label has room beside the first, inside the window.
        View square = StartDriver.findShown(activity.getWindow().getDecorView(), "square");
        int[] at = new int[2];
        square.getLocationInWindow(at);
        assertTrue(square.getWidth() > 0 && at[0] + square.getWidth() <= activity.getWindow().getDecorView().getWidth());
        tapText(activity, "layflat cover");
        next(activity);
        StartDriver.runUntil(() -> "DENSITY_LIST".equals(screen(activity)));
        ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(ViewIds.density_recycler)).scrollToPosition(1);
        tapText(activity, "Multiple");
        next(activity);
        StartDriver.runUntil(() -> "BOOK_DIRECTIONS".equals(screen(activity)));
        tapText(activity, "Left to right");
        next(activity);
        StartDriver.runUntil(() -> "THEMES".equals(screen(activity)));

        AlbumProcessParams params = (AlbumProcessParams) activity.getScreenManager().currentFragment().getArguments().getSerializable("ARG_PARAMS");
        assertEquals("square_layflat", params.getFormatId());
        assertEquals("multiple", params.getDensityId());
        assertFalse(params.isRtl());
        assertEquals("OPEN", trip[0].status);
    }

    /** An open album whose book has a theme (saved in the editor) still asks its format as it closes: its theme is no format. */
    @Test
    public void anOpenAlbumsThemeIsNotTakenForItsFormat() {
        ServerState.Album trip = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 30);
        trip.theme = "travel";
        MainActivity activity = orderTrip();
        StartDriver.runUntil(() -> "FORMAT_SELECTION".equals(screen(activity)));
    }

    /** A mini album's product has no format step: closing it asks its direction first. */
    @Test
    public void closingAMiniAlbumAsksNoFormat() {
        AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 14).type = "MINI_LUPA";
        MainActivity activity = orderTrip();
        StartDriver.runUntil(() -> "BOOK_DIRECTIONS".equals(screen(activity)));
    }

    /** A catalog that offers one direction asks none: the book takes that one, not the album's own. */
    @Test
    public void theCatalogsOnlyDirectionIsTheBooks() {
        ServerState.Album[] trip = new ServerState.Album[1];
        java.util.Map<String, Object> cover = java.util.Map.of("id", "classic_normal", "title", "normal cover", "image_max", 100, "densities",
                java.util.List.of(java.util.Map.of("id", "single", "title", "Single", "image_min", 24, "image_max", 100)));
        server.route("api.aspx?method=getbookformats", r -> StubServer.Response.ok(java.util.Map.of("formats", java.util.List.of(java.util.Map.of(
                "id", "classic", "title", "classic", "size_horizontal", 30, "size_vertical", 21, "covers", java.util.List.of(cover), "format_default", true)),
                "bookDirections", java.util.List.of(java.util.Map.of("id", "rtl", "title", "Right to left")))));
        MainActivity activity = closeTrip(trip, java.util.Map.of("cover_editor_on_close", "none"));
        StartDriver.runUntil(() -> "FORMAT_SELECTION".equals(screen(activity)));
        tapText(activity, "normal cover");
        next(activity);
        travelUntilClosed(activity, trip[0]);

        assertEquals("classic_normal", trip[0].format);
        assertTrue(trip[0].rtl);
    }

    /** On the themes, once shown: Travel with Next, until the album is closed. */
    private static void travelUntilClosed(MainActivity activity, ServerState.Album album) {
        StartDriver.runUntil(() -> "THEMES".equals(screen(activity)));
        tapText(activity, "Trips");
        tapText(activity, "Travel");
        next(activity);
        StartDriver.runUntil(() -> "CLOSED".equals(album.status));
    }

    /**
     * A new theme with the format chosen again: the format screen shows the formats and the covers
     * of the default one, and a cover that holds fewer photos than the album, once chosen, offers to
     * reduce the photos, which opens the grid that reduces the album to it.
     */
    @Test
    public void theFormatChosenAgainForANewThemeReducesTheAlbumForASmallerCover() {
        MainActivity activity = chooseTheFormatAgain(90);

        androidx.recyclerview.widget.RecyclerView covers = activity.findViewById(LupaGroupResourceIds.coverList);
        StartDriver.runUntil(() -> covers.getAdapter().getItemCount() == 2 && StartDriver.visibleText(activity).contains("square"));
        covers.scrollToPosition(1);
        StartDriver.runUntil(() -> covers.findViewHolderForAdapterPosition(1) != null);
        // The layflat cover holds 80 of the album's 90 photos.
        assertFalse(((il.co.eltevik.lupagroupa.book_configurator.BookFormatViewHolder) covers.findViewHolderForAdapterPosition(1)).getLabelOne().isShown());
        StartDriver.tap(covers.findViewHolderForAdapterPosition(1).itemView);
        tapText(activity, activity.getString(R.string.format_reduce_photos));
        StartDriver.runUntil(() -> "IMAGE_GRID".equals(screen(activity)));
        // The album's photos to choose from (the test ends with the grid's load answered, not in flight into the next test).
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.image_grid_recycler_view);
        StartDriver.runUntil(() -> grid.findViewHolderForAdapterPosition(0) != null);
    }

    /** The format chosen again opens over the themes: Back from it shows the themes again. */
    @Test
    public void backFromTheFormatChosenAgainShowsTheThemes() {
        MainActivity activity = chooseTheFormatAgain(30);

        activity.onBackPressed();
        StartDriver.runUntil(() -> "THEMES".equals(screen(activity)));
        tapText(activity, "Trips");
    }

    /**
     * The format chosen again for a new theme, with its density and direction, goes on with that
     * theme (not to the themes again, where it is the book's already): the album closes in both.
     */
    @Test
    public void theFormatChosenAgainClosesTheAlbumInItAndTheNewTheme() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, null, 32);
        StartDriver.runUntil(() -> "FORMAT_SELECTION".equals(screen(activity)));
        tapText(activity, "normal cover");
        next(activity);
        singleLeftToRight(activity);
        chooseTravelAndTheFormatAgain(activity);

        tapText(activity, "square");
        tapText(activity, "normal cover");
        next(activity);
        singleLeftToRight(activity);
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        next(activity);
        StartDriver.runUntil(() -> "CLOSED".equals(trip[0].status));

        assertEquals("square_normal", trip[0].format);
        assertEquals("travel", trip[0].theme);
    }

    /** On the density list: Single, then Left to right on the directions, each with Next. */
    private static void singleLeftToRight(MainActivity activity) {
        StartDriver.runUntil(() -> "DENSITY_LIST".equals(screen(activity)));
        tapText(activity, "Single");
        next(activity);
        StartDriver.runUntil(() -> "BOOK_DIRECTIONS".equals(screen(activity)));
        tapText(activity, "Left to right");
        next(activity);
    }

    /** Closes "Trip" of this many images with the cover editor on, chooses the theme Travel and, asked, the format again. */
    private MainActivity chooseTheFormatAgain(int images) {
        MainActivity activity = closeTrip(new ServerState.Album[1], fixedFormat("", null), images);
        chooseTravelAndTheFormatAgain(activity);
        return activity;
    }

    /** On the themes: Travel, and, asked, the format again. */
    private static void chooseTravelAndTheFormatAgain(MainActivity activity) {
        StartDriver.runUntil(() -> "THEMES".equals(screen(activity)));
        tapText(activity, "Trips");
        tapText(activity, "Travel");
        next(activity);
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        StartDriver.tap(StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                // The dialog's positive button (showDialogWithTwoButtons: its second text), which chooses the format again.
                activity.getString(R.string.theme_apply_message)));
        StartDriver.runUntil(() -> "ALBUM_FORMAT".equals(screen(activity)));
    }

    /** A product whose format, density and direction are fixed, with the cover editor as given. */
    private static java.util.Map<String, Object> fixedFormat(String coverEditor, String theme) {
        java.util.Map<String, Object> settings = new java.util.HashMap<>(java.util.Map.of("format_id", "classic_normal", "density", "single",
                "layout", "grid", "direction", "ltr", "cover_editor_on_close", coverEditor));
        if (theme != null) {
            settings.put("album_theme", theme);
        }
        return settings;
    }

    /** A product that fixes every choice of the book (format, density, direction, theme) and has no cover editor. */
    static java.util.Map<String, Object> allFixed() {
        return fixedFormat("none", "classic");
    }

    @Test
    public void aThemeChosenFromItsCategoryClosesTheAlbumInIt() {
        ServerState.Album[] trip = new ServerState.Album[1];
        java.util.Map<String, Object> settings = fixedFormat("none", null);
        settings.remove("direction");
        MainActivity activity = closeTrip(trip, settings);
        // The format is the product's: the direction screen loads the catalog's directions itself.
        StartDriver.runUntil(() -> "BOOK_DIRECTIONS".equals(screen(activity)));
        tapText(activity, "Right to left");
        next(activity);
        travelUntilClosed(activity, trip[0]);

        assertEquals("travel", trip[0].theme);
        assertEquals("classic_normal", trip[0].format);
        assertEquals("single", trip[0].density);
        assertTrue(trip[0].rtl);
    }

    @Test
    public void theThemesShowAgainOnBackFromTheNextScreen() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("none", null));
        StartDriver.runUntil(() -> "THEMES".equals(screen(activity)));
        tapText(activity, "Trips");
        tapText(activity, "Travel");
        next(activity);
        StartDriver.runUntil(() -> "ALBUM_PROCESS".equals(screen(activity)));

        activity.onBackPressed();
        StartDriver.runUntil(() -> "THEMES".equals(screen(activity)));
        tapText(activity, "Travel");
    }

    /** Once its book is made, the album closed through its set-up opens in place of it: Back from it goes to the album list. */
    @Test
    public void backFromAnAlbumClosedThroughItsSetUpGoesToTheAlbumList() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("full", "travel"));
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        next(activity);
        // The process screen's ring ends frame by frame as the screen is drawn; the album then opens.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
        StartDriver.runUntil(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return "IMAGE_LIST".equals(screen(activity));
        });

        activity.onBackPressed();
        StartDriver.runUntil(() -> true);
        assertEquals("ALBUM_LIST", screen(activity));
    }

    @Test
    public void theThemeCategoriesShowTheStoriesTheConfigNames() throws Exception {
        try (stubserver.stories.StoriesServer stories = new stubserver.stories.StoriesServer()) {
            stories.addStory(stories.addGroup("tok-themes", "g1", "Ideas"), "s1", "Covers", null);
            server.state.setPeltedorScreen("theme_categories", true, "tok-themes", null, null);
            ServerState.Album[] trip = new ServerState.Album[1];
            trip[0] = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 30);
            trip[0].customSettings = fixedFormat("none", null);
            MainActivity activity = StartDriver.startToFirstScreen(server);
            activity.getLupaApplication().getSettings().peltedorListHost.setValue(stories.url());
            StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Trip"));
            AlbumsTest.rowOf(activity, "Trip").findViewById(IdRes.album_primary_button).performClick();
            StartDriver.runUntil(() -> "THEMES".equals(screen(activity)));

            StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Ideas"));
            assertEquals("/sdk/v1/story_groups/tok-themes", stories.received().get(0).path);
        }
    }

    @Test
    public void theCoverEditorOfTheAlbumsThemeClosesItWithItsCover() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("full", "travel"));
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));

        next(activity);
        StartDriver.runUntil(() -> "CLOSED".equals(trip[0].status));

        assertTrue(trip[0].coverEdited);
        assertEquals(String.valueOf(stubserver.ThemeHandler.folderId(stubserver.ThemeHandler.indexOf("travel"))), trip[0].coverFolderId);
        assertEquals("travel", trip[0].theme);
    }

    /** An album closed through its set-up has its book: the flip-book shows it, and its basket button takes it to the basket. */
    @Test
    public void anAlbumClosedThroughItsSetUpGoesToTheBasketWithItsBook() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("full", "travel"), 4);
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        next(activity);
        StartDriver.runUntil(() -> "CLOSED".equals(trip[0].status));

        openFlipbook(activity, trip[0]);
        StartDriver.tap(activity.findViewById(R.id.cart_button));
        CheckoutTest.acceptBookWarning();
        StartDriver.runUntil(() -> trip[0].inBasket && "CHECKOUT".equals(screen(activity)));
    }

    /** An album closed with no cover editor (its product fixes every choice) has its book too: the album list's Buy takes it to the basket. */
    @Test
    public void anAlbumClosedWithoutTheCoverEditorGoesToTheBasketFromTheList() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, allFixed());
        StartDriver.runUntil(() -> "CLOSED".equals(trip[0].status));
        activity.onBackPressed();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(screen(activity)) && AlbumsTest.listText(activity).contains("Trip"));

        StartDriver.tap(StartDriver.findShown(AlbumsTest.rowOf(activity, "Trip"), activity.getString(R.string.album_buy)));
        CheckoutTest.acceptBookWarning();
        StartDriver.runUntil(() -> trip[0].inBasket && "CHECKOUT".equals(screen(activity)));
    }

    @Test
    public void aCoverForFewerImagesThanTheAlbumHoldsCannotBeChosen() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, null, 90);
        StartDriver.runUntil(() -> "FORMAT_SELECTION".equals(screen(activity)));

        tapText(activity, "layflat cover");
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null);

        assertTrue(activity.findViewById(LupaGroupResourceIds.wrong_number_of_photos).isShown());
        assertFalse(activity.findViewById(IdRes.actionLabel).isEnabled());
        tapText(activity, "normal cover");
        assertFalse(activity.findViewById(LupaGroupResourceIds.wrong_number_of_photos).isShown());
    }

    @Test
    public void aThemeWithoutACoverTreeLeavesTheCoverEditorAndTheAlbumOpen() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("full", "retired"));
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(screen(activity)) && server.getReceived().stream().anyMatch(r -> "getbookcovers".equals(r.param("method"))));

        assertEquals("OPEN", trip[0].status);
        assertFalse(server.getReceived().stream().anyMatch(r -> "closealbum3".equals(r.param("method"))));
    }

    /** In the cover editor, once loaded: picks the second cover its theme picker offers, then applies the cover. */
    static void applySecondCoverTheme(MainActivity activity) {
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());

        tapText(activity, activity.getString(R.string.cover_editor_theme));
        StartDriver.runUntil(() -> "COVER_THEMES".equals(screen(activity)));
        androidx.recyclerview.widget.RecyclerView covers = activity.findViewById(IdRes.cover_themes_list);
        StartDriver.runUntil(() -> covers.getChildCount() > 1);
        StartDriver.tap(covers.getChildAt(1));
        next(activity);
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        next(activity);
    }

    @Test
    public void aCoverThemePickedInTheCoverEditorIsTheOneTheBookIsClosedWith() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("full", "travel"));
        applySecondCoverTheme(activity);
        StartDriver.runUntil(() -> "CLOSED".equals(trip[0].status));

        // The second cover the editor offered: the first theme other than the album's.
        assertEquals(String.valueOf(stubserver.ThemeHandler.folderId(0)), trip[0].coverFolderId);
    }

    /**
     * The user's closed album "Trip" with its book (the editor tests' tree, its photos a to d the
     * album's, its cover the tree's cover; its product's settings, or none), shown in the flip-book.
     */
    private MainActivity withBook(ServerState.Album[] trip, java.util.Map<String, Object> settings) {
        trip[0] = AlbumsTest.album(server, AlbumsTest.loggedIn(server), "Trip", 4);
        trip[0].customSettings = settings;
        trip[0].status = "CLOSED";
        trip[0].theme = "classic";
        com.google.gson.JsonObject book = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(
                getClass().getResourceAsStream("/editor/book_tree.json"), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        com.google.gson.JsonObject tree = book.getAsJsonObject("m_treeV5");
        tree.addProperty("m_album_token", trip[0].token);
        trip[0].creationTime = tree.get("m_creationTime").getAsString();
        String treeText = tree.toString();
        for (int i = 0; i < 4; i++) {
            treeText = treeText.replace("\"" + (char) ('a' + i) + ".jpg\"", "\"" + trip[0].images.get(i).id + ".jpg\"");
        }
        trip[0].tree = treeText;
        trip[0].treeResources = book.get("m_treeV5Resources").toString();
        trip[0].coverImages = com.google.gson.JsonParser.parseString(treeText).getAsJsonObject()
                .getAsJsonObject("m_cover_subtree").get("m_tree_tmages").toString();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        openFlipbook(activity, trip[0]);
        return activity;
    }

    /** The album's flip-book, through its link, once its book is loaded. */
    private static void openFlipbook(MainActivity activity, ServerState.Album album) {
        activity.onNewIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + album.token)));
        StartDriver.runUntil(() -> "FLIPBOOK".equals(screen(activity)) && ((FlipActivity) activity.getScreenManager().currentFragment()).cacheItem != null);
    }

    @Test
    public void aCoverThemeChangedFromTheFlipbookIsSavedAndTheFlipbookShowsAgain() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = withBook(trip, null);
        StartDriver.tap(activity.findViewById(R.id.theme_button));
        applySecondCoverTheme(activity);

        StartDriver.runUntil(() -> "FLIPBOOK".equals(screen(activity)));
        assertEquals(String.valueOf(stubserver.ThemeHandler.folderId(1)), trip[0].coverFolderId);
        assertTrue(trip[0].coverImages.contains(trip[0].images.get(0).id + ".jpg"));
    }

    /** An open album's flip-book (its Edit book and Theme shown too): each button, scrolled to, lies whole in the window. */
    @Test
    public void theFlipbooksButtonsStayInTheWindow() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = withBook(trip, null);
        trip[0].status = "OPEN";
        activity.onBackPressed();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(screen(activity)));
        openFlipbook(activity, trip[0]);

        for (int id : new int[] {R.id.button_navigation_button, R.id.edit_button, R.id.cart_button, R.id.theme_button}) {
            View button = activity.findViewById(id);
            button.requestRectangleOnScreen(new android.graphics.Rect(0, 0, button.getWidth(), button.getHeight()), true);
            StartDriver.runUntil(() -> true);
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(((android.widget.TextView) button).getText().toString(), button.getHeight() >= button.getMinimumHeight()
                    && button.getGlobalVisibleRect(shown) && shown.height() == button.getHeight());
        }
    }

    /** While the flip-book loads its book, its loader shows in the window (it had no height under the book and buttons). */
    @Test
    public void theFlipbooksLoaderShowsWhileItsBookLoads() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = withBook(trip, null);
        activity.onBackPressed();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(screen(activity)));
        java.util.concurrent.CompletableFuture<Void> looked = new java.util.concurrent.CompletableFuture<>();
        // The book's load waits until the test has looked.
        server.route("editor.aspx?method=gettreelayouts3", r -> looked.thenApply(v -> StubServer.Response.status(503, "busy")).join());
        activity.onNewIntent(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("photobook-example://app?showscreen=flipbook&eventtoken=" + trip[0].token)));
        StartDriver.runUntil(() -> "FLIPBOOK".equals(screen(activity)) && activity.findViewById(IdRes.loaderContainer).isShown());

        View loader = activity.findViewById(IdRes.indeterminateLoader).isShown()
                ? activity.findViewById(IdRes.indeterminateLoader) : activity.findViewById(IdRes.bookLoader);
        android.graphics.Rect shown = new android.graphics.Rect();
        boolean inWindow = loader.getGlobalVisibleRect(shown) && shown.height() == loader.getHeight() && loader.getHeight() > 0;
        looked.complete(null);
        StartDriver.runUntil(() -> !activity.findViewById(IdRes.loaderContainer).isShown());
        assertTrue(inWindow);
    }

    @Test
    public void aBookWhoseProductFixesItsThemeKeepsItsCover() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = withBook(trip, allFixed());

        StartDriver.tap(activity.findViewById(R.id.theme_button));

        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(StringIds.cannot_change_theme)) != null);
        assertEquals("FLIPBOOK", screen(activity));
        assertFalse(server.getReceived().stream().anyMatch(r -> "closealbumbookcovers".equals(r.param("method"))));
    }

    @Test
    public void aCoverSavedElsewhereSinceTheEditorLoadedIsReloadedBeforeItIsApplied() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = withBook(trip, null);
        StartDriver.tap(activity.findViewById(R.id.theme_button));
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)) && activity.findViewById(IdRes.actionLabel) != null
                && activity.findViewById(IdRes.actionLabel).isEnabled());
        // The book is saved elsewhere (another device) while the cover editor is open.
        trip[0].creationTime = "2026-12-16T05:00:00.000Z";

        next(activity);
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.widget.Button reload = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(StringIds2.tree_outdated_action), reload.getText().toString());
        assertEquals("The book has changed", AccountTest.dialogTitle());
        StartDriver.tap(reload);
        StartDriver.runUntil(() -> server.getReceived().stream().filter(r -> "closealbumbookcovers".equals(r.param("method"))).count() == 2);
        assertEquals("COVER_EDITOR", screen(activity));
        next(activity);

        StartDriver.runUntil(() -> "FLIPBOOK".equals(screen(activity)));
        // The cover keeps its photo.
        assertTrue(trip[0].coverImages.contains(trip[0].images.get(0).id + ".jpg"));
        assertEquals(String.valueOf(stubserver.ThemeHandler.folderId(0)), trip[0].coverFolderId);
    }

    /** The first view under this one that is a drop target of this kind (a cover's slot). */
    static il.co.eltevik.lupagroupa.editor.DropView dropView(View view, il.co.eltevik.lupagroupa.editor.DropView.DropType type) {
        if (view instanceof il.co.eltevik.lupagroupa.editor.DropView && ((il.co.eltevik.lupagroupa.editor.DropView) view).getDropType() == type) {
            return (il.co.eltevik.lupagroupa.editor.DropView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                il.co.eltevik.lupagroupa.editor.DropView found = dropView(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap on the view: down, then up. */
    static void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        StartDriver.runUntil(() -> true);
    }

    /** From the cover editor, once loaded: its designs screen, once a cover's empty photo slot shows. */
    private static void openCoverDesigns(MainActivity activity) {
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        StartDriver.runUntil(() -> activity.findViewById(IdRes.actionLabel) != null && activity.findViewById(IdRes.actionLabel).isEnabled());
        tapText(activity, activity.getString(R.string.cover_editor_designs));
        StartDriver.runUntil(() -> "COVER_DESIGNS".equals(screen(activity))
                && dropView(activity.findViewById(LupaGroupResourceIds.cover_designs_list), il.co.eltevik.lupagroupa.editor.DropView.DropType.EMPTY_IMAGE) != null);
    }

    @Test
    public void aPhotoPickedFromTheAlbumFillsTheCoversSlotAndTheBookClosesWithIt() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("full", "travel"), 6);

        openCoverDesigns(activity);
        touch(dropView(activity.findViewById(LupaGroupResourceIds.cover_designs_list), il.co.eltevik.lupagroupa.editor.DropView.DropType.EMPTY_IMAGE));
        StartDriver.runUntil(() -> "IMAGE_GRID".equals(screen(activity)));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.image_grid_recycler_view);
        StartDriver.runUntil(() -> grid.findViewHolderForAdapterPosition(2) != null);
        StartDriver.tap(grid.findViewHolderForAdapterPosition(2).itemView);
        StartDriver.runUntil(() -> "COVER_DESIGNS".equals(screen(activity)));
        next(activity);
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        next(activity);

        StartDriver.runUntil(() -> "CLOSED".equals(trip[0].status));
        assertTrue(trip[0].coverImages, trip[0].coverImages.contains(trip[0].images.get(2).id));
    }

    @Test
    public void aCoverWithAnEmptyPhotoSlotCannotBeChosen() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = closeTrip(trip, fixedFormat("full", "travel"), 6);
        openCoverDesigns(activity);

        androidx.recyclerview.widget.RecyclerView covers = activity.findViewById(LupaGroupResourceIds.cover_designs_list);
        StartDriver.tap(covers.getChildAt(0));

        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && StartDriver.findShown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(StringIds2.cover_incomplete_title)) != null);
        assertEquals("COVER_DESIGNS", screen(activity));
    }

    /** Agrees to the permission dialog the app shows, once it shows. */
    private static void agree(MainActivity activity) {
        StartDriver.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(StringIds.permission_ok), dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        StartDriver.tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void aBookInTheBasketHasItsCoverChangedOnlyOnceTheUserAgrees() {
        ServerState.Album[] trip = new ServerState.Album[1];
        MainActivity activity = withBook(trip, null);
        trip[0].inBasket = true;
        StartDriver.tap(activity.findViewById(R.id.theme_button));
        agree(activity);
        StartDriver.runUntil(() -> "COVER_EDITOR".equals(screen(activity)));
        next(activity);
        // The server refuses the cover of a book in the basket until the user agrees again.
        agree(activity);

        StartDriver.runUntil(() -> "FLIPBOOK".equals(screen(activity)));
        assertTrue(server.getReceived().stream().anyMatch(r -> "requesteditalbum".equals(r.param("method"))));
        assertTrue(server.getReceived().stream().anyMatch(r -> "closealbumsavecover".equals(r.param("method")) && r.flag("force")));
        assertEquals(String.valueOf(stubserver.ThemeHandler.folderId(0)), trip[0].coverFolderId);
    }

}
