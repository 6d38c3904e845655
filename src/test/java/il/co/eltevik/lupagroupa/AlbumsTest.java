package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.ServerState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @Test
    public void aNewUserNamesAnAlbumAndItOpens() throws Exception {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("NEW_ALBUM", activity.getScreenManager().getCurrentScreen());

        EditText name = activity.findViewById(LupaGroupResourceIds.albumNameEdit);
        name.setText("Summer trip");
        StartDriver.runUntil(() -> true);
        clickText(activity, activity.getString(StringIds.defaultTitle));
        StartDriver.runUntil(() -> !server.state.albums.isEmpty() && !"NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));

        ServerState.Album album = server.state.albums.values().iterator().next();
        assertEquals("Summer trip", album.name);
        assertEquals("REGULAR", album.type);
        assertEquals("IMAGE_LIST_EMPTY", activity.getScreenManager().getCurrentScreen());
        assertTrue(StartDriver.visibleText(activity).contains("Summer trip"));
    }

    @Test
    public void theAlbumListShowsTheUsersAlbumsAndATapOpensOne() {
        ServerState.User user = loggedIn();
        ServerState.Album trip = album(user, "Trip", 2);
        album(user, "Birthday", 0);
        ServerState.Album other = album(server.state.newUser(), "Not mine", 0);

        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("ALBUM_LIST", activity.getScreenManager().getCurrentScreen());
        StartDriver.runUntil(() -> listText(activity).contains("Birthday"));
        assertTrue(listText(activity).contains("Trip"));
        assertFalse(listText(activity).contains(other.name));

        rowOf(activity, "Trip").findViewById(IdRes.album_cover_ratio_layout).performClick();
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        assertTrue(StartDriver.visibleText(activity).contains("Trip"));
    }

    /** The album list the advert's Close goes on to (the main screen) opens an album on a tap too. */
    @Test
    public void theMainScreensAlbumListOpensATappedAlbum() {
        server.state.config.put("showAdvert", true);
        album(loggedIn(), "Trip", 2);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.close)));
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()) && listText(activity).contains("Trip"));
        rowOf(activity, "Trip").findViewById(IdRes.album_cover_ratio_layout).performClick();
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** A user with albums starts another from the album list's New album, inside the window. */
    @Test
    public void theAlbumListsNewAlbumMakesAnotherAlbum() {
        ServerState.User user = loggedIn();
        album(user, "Trip", 2);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("ALBUM_LIST", activity.getScreenManager().getCurrentScreen());
        StartDriver.runUntil(() -> listText(activity).contains("Trip"));
        View newAlbum = StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.createAlbumTitle));
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(newAlbum.getGlobalVisibleRect(shown) && shown.height() == newAlbum.getHeight() && shown.width() == newAlbum.getWidth());

        StartDriver.tap(newAlbum);
        StartDriver.runUntil(() -> "NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        ((EditText) activity.findViewById(LupaGroupResourceIds.albumNameEdit)).setText("Snow");
        clickText(activity, activity.getString(StringIds.defaultTitle));
        StartDriver.runUntil(() -> server.state.albums.values().stream().anyMatch(a -> "Snow".equals(a.name) && a.owner == user)
                && !"NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals("IMAGE_LIST_EMPTY", activity.getScreenManager().getCurrentScreen());
    }

    @Test
    public void anImageTheOwnerDeletesLeavesTheAlbum() {
        ServerState.User user = loggedIn();
        ServerState.Album trip = album(user, "Trip", 3);
        String first = trip.images.get(0).id;
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Trip"));
        rowOf(activity, "Trip").findViewById(IdRes.album_cover_ratio_layout).performClick();
        RecyclerView[] images = new RecyclerView[1];
        StartDriver.runUntil(() -> (images[0] = activity.findViewById(R.id.list_view)) != null && images[0].getChildCount() > 0);

        images[0].getChildAt(0).findViewById(R.id.image_upload_mark).performClick();
        StartDriver.runUntil(() -> true);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> trip.images.size() == 2);

        assertNull(trip.image(first));
    }

    @Test
    public void anImageTheOwnerMarksAsCoverBecomesTheAlbumsCover() {
        ServerState.User user = loggedIn();
        ServerState.Album trip = album(user, "Trip", 2);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Trip"));
        rowOf(activity, "Trip").findViewById(IdRes.album_cover_ratio_layout).performClick();
        RecyclerView[] images = new RecyclerView[1];
        StartDriver.runUntil(() -> (images[0] = activity.findViewById(R.id.list_view)) != null && images[0].getChildCount() > 0);

        View row = images[0].getChildAt(0);
        String imageId = ((il.co.eltevik.lupagroupa.album.Image) row.getTag()).getImageId();
        row.findViewById(R.id.image_check_mark).performClick();
        StartDriver.runUntil(() -> imageId.equals(trip.coverId) && ShadowDialog.getLatestDialog() != null);

        assertTrue(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.cover_success_message)) != null);
    }

    @Test
    public void orderingAFullAlbumClosesItAndWaitsForItsBook() {
        ServerState.User user = loggedIn();
        ServerState.Album trip = album(user, "Trip", 24);
        // Its product fixes every choice of the book, so ordering closes it at once.
        trip.customSettings = BookSetupTest.allFixed();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Trip"));

        rowOf(activity, "Trip").findViewById(IdRes.album_primary_button).performClick();
        StartDriver.runUntil(() -> "ALBUM_PROCESS".equals(activity.getScreenManager().getCurrentScreen()));
        // The progress ring finishes its animation frame by frame, as the screen draws it.
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(320, 480, android.graphics.Bitmap.Config.ARGB_8888));
        StartDriver.runUntil(() -> {
            activity.getWindow().getDecorView().draw(screen);
            return "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen());
        });

        assertEquals("CLOSED", trip.status);
        assertEquals(2, server.getReceived().stream().filter(r -> "albumprogress".equals(r.param("method"))).count());
    }

    /** The action button of an owner's album with all its photos goes on to its book, as ordering does. */
    @Test
    public void theActionButtonOfAFullAlbumGoesOnToItsBook() {
        ServerState.Album lake = album(loggedIn(), "Lake", 30);
        lake.customSettings = BookSetupTest.allFixed();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Lake") && rowOf(activity, "Lake").findViewById(IdRes.album_action_button).isShown());
        StartDriver.tap(rowOf(activity, "Lake").findViewById(IdRes.album_action_button));
        StartDriver.runUntil(() -> "ALBUM_PROCESS".equals(activity.getScreenManager().getCurrentScreen()) && "CLOSED".equals(lake.status));
    }

    /** The row's Make public turns an owner's private album public; the row then offers Make private. */
    @Test
    public void theOwnerMakesAnAlbumPublicFromItsRow() {
        ServerState.Album lake = album(loggedIn(), "Lake", 3);
        lake.linkType = "private";
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Lake"));
        StartDriver.tap(StartDriver.findShown(rowOf(activity, "Lake"), activity.getString(StringIds.make_public)));
        StartDriver.runUntil(() -> "public".equals(lake.linkType) && listText(activity).contains(activity.getString(StringIds.make_private)));
    }

    /** The Remove button of an owner's open album deletes it once the owner agrees. */
    @Test
    public void theRemoveButtonDeletesAnOpenAlbum() {
        ServerState.Album lake = album(loggedIn(), "Lake", 3);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Lake"));
        StartDriver.tap(StartDriver.findShown(rowOf(activity, "Lake"), activity.getString(R.string.album_remove)));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.album_menu_delete)));
        StartDriver.runUntil(() -> !server.state.albums.containsKey(lake.token) && !listText(activity).contains("Lake"));
    }

    /** A closed album offers no Remove; its Buy takes it to the basket. */
    @Test
    public void aClosedAlbumsBuyGoesToTheBasket() {
        ServerState.Album picnic = album(loggedIn(), "Carmel picnic", 30);
        picnic.status = "CLOSED";
        picnic.inBasket = true;
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Carmel picnic"));
        View row = rowOf(activity, "Carmel picnic");
        assertNull(StartDriver.findShown(row, activity.getString(R.string.album_remove)));
        StartDriver.tap(StartDriver.findShown(row, activity.getString(R.string.album_buy)));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** The menu's Edit of an open album, which has no book yet, sets its book up as the order button does. */
    @Test
    public void theMenusEditOfAnOpenAlbumSetsUpItsBook() {
        album(loggedIn(), "Lake", 3);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Lake"));
        View row = rowOf(activity, "Lake");
        StartDriver.tap(row.findViewById(IdRes.album_more_button));
        StartDriver.tap(StartDriver.findShown(row, activity.getString(R.string.album_menu_edit)));
        StartDriver.runUntil(() -> "FORMAT_SELECTION".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** With the extra functionality on, an open album's menu moves it to the next album type. */
    @Test
    public void theExtraMenuChangesAnOpenAlbumsType() {
        ServerState.Album lake = album(loggedIn(), "Lake", 3);
        StartDriver.app(server).getSettings().extraFunctionality.setValue(true);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Lake"));
        View row = rowOf(activity, "Lake");
        StartDriver.tap(row.findViewById(IdRes.album_more_button));
        StartDriver.tap(StartDriver.findShown(row, activity.getString(R.string.album_menu_move)));
        StartDriver.runUntil(() -> "HAGGADAH".equals(lake.type));
    }

    /** The menu's Duplicate closes the menu, as its other entries do, once the copy shows in the list. */
    @Test
    public void theMenusDuplicateClosesTheMenu() {
        // Only a private album is duplicated.
        album(loggedIn(), "Lake", 3).linkType = "private";
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Lake"));
        View row = rowOf(activity, "Lake");
        StartDriver.tap(row.findViewById(IdRes.album_more_button));
        StartDriver.tap(StartDriver.findShown(row, activity.getString(R.string.album_menu_duplicate)));
        RecyclerView list = activity.findViewById(LupaGroupResourceIds.albumList);
        int rows = list.getAdapter().getItemCount();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.duplicateConfirmButton)));
        StartDriver.runUntil(() -> list.getAdapter().getItemCount() == rows + 1);
        assertFalse(listText(activity).contains(activity.getString(R.string.album_menu_duplicate)));
    }

    /** A friend's Delete in the menu of an album shared with them asks so and takes the album off their list. */
    @Test
    public void aFriendsDeleteTakesTheSharedAlbumOffTheirList() {
        ServerState.User friend = loggedIn();
        album(friend, "Sea", 3);
        ServerState.Album lake = album(server.state.newUser(), "Lake", 3);
        lake.friends.add(friend);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> listText(activity).contains("Lake"));
        RecyclerView list = activity.findViewById(LupaGroupResourceIds.albumList);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        StartDriver.runUntil(() -> StartDriver.findShown(list, "Lake") != null);
        View row = rowOf(activity, "Lake");
        StartDriver.tap(row.findViewById(IdRes.album_more_button));
        StartDriver.tap(StartDriver.findShown(row, activity.getString(R.string.album_menu_delete)));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.album_leave_question)) != null);
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.album_menu_delete)));
        StartDriver.runUntil(() -> !lake.friends.contains(friend) && !StartDriver.visibleText(activity).contains("Lake"));
        assertTrue(server.state.albums.containsKey(lake.token));
    }

    /** A friend who has only joined another user's album starts on their album list, which shows it. */
    @Test
    public void aFriendWithOnlyASharedAlbumStartsOnTheirList() {
        ServerState.User friend = loggedIn();
        album(server.state.newUser(), "Lake", 0).friends.add(friend);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("ALBUM_LIST", activity.getScreenManager().getCurrentScreen());
        StartDriver.runUntil(() -> listText(activity).contains("Lake"));
    }

    /** A registered user the app is logged in as. */
    private ServerState.User loggedIn() {
        return loggedIn(server);
    }

    static ServerState.User loggedIn(StubServer server) {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        user.firstName = "Dana";
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        return user;
    }

    /** An album of the user's with this many images. */
    private ServerState.Album album(ServerState.User owner, String name, int images) {
        return album(server, owner, name, images);
    }

    static ServerState.Album album(StubServer server, ServerState.User owner, String name, int images) {
        ServerState.Album album = server.state.newAlbum(owner);
        album.type = "REGULAR";
        album.name = name;
        for (int i = 0; i < images; i++) {
            server.state.addImage(album, owner, jpeg(album.images.size() * 40));
        }
        return album;
    }

    /** A small photo, its shade telling it apart. */
    static byte[] jpeg(int shade) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, (shade << 16) | (x * 4 << 8) | y * 5);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "jpg", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** What the album list shows, scrolled through from its top; it is left at its top. */
    static List<String> listText(MainActivity activity) {
        RecyclerView list = activity.findViewById(LupaGroupResourceIds.albumList);
        List<String> text = new ArrayList<>();
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            list.scrollToPosition(i);
            StartDriver.runUntil(() -> true);
            text.addAll(StartDriver.visibleText(activity));
        }
        return text;
    }

    /** The list row that shows this text. */
    static View rowOf(MainActivity activity, String text) {
        View view = StartDriver.findShown(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    static void clickText(MainActivity activity, String text) {
        clickText(activity, text, true);
    }

    /**
     * Taps the view showing the text, once it shows (and, when enabled is set, once it is enabled
     * and the screen shows no blocking loader, under which the screen ignores taps).
     */
    static void clickText(MainActivity activity, String text, boolean enabled) {
        // An action shows its word once it is enabled (the screen's menu waits a moment after it opens).
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), text) != null
                && (!enabled || StartDriver.findShown(activity.getWindow().getDecorView(), text).isEnabled()
                        && !(activity.getScreenManager().currentFragment() instanceof BaseFragment
                                && ((BaseFragment) activity.getScreenManager().currentFragment()).isBlockingLoaderVisible(true))));
        View view = StartDriver.findShown(activity.getWindow().getDecorView(), text);
        StartDriver.tap(view);
    }


    /** The present the server offers: the product chooser's Present action opens it, and its button opens the present's page. */
    @Test
    public void thePresentTheServerOffersOpensFromTheProductChooser() {
        server.state.config.put("show_calendar", true);
        server.state.present = new java.util.LinkedHashMap<>(java.util.Map.of("width", 600, "height", 400,
                "image_url", server.getBaseUri() + "images/present.jpg", "button_text", "Give a book",
                "button_url", server.getBaseUri() + "pricelist.aspx?product=album"));
        loggedIn();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("BACK_STATE_SELECT_ALBUM_CALENDAR", activity.getScreenManager().getCurrentScreen());

        clickText(activity, activity.getString(R.string.base_menu_present));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        StartDriver.tap(StartDriver.findShown(dialog, "Give a book"));

        android.content.Intent opened = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getBaseUri() + "pricelist.aspx?product=album", opened.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Without a present on offer, the config does not show it and the chooser has no Present action. */
    @Test
    public void withoutAPresentTheChooserOffersNone() {
        server.state.config.put("show_calendar", true);
        loggedIn();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        com.tmall.ultraviewpager.UltraViewPager pager = activity.findViewById(ViewIds.carouselPager);
        StartDriver.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        assertNull(StartDriver.findShown(activity.getWindow().getDecorView(), activity.getString(R.string.base_menu_present)));
        assertFalse(server.getReceived().stream().anyMatch(r -> "present".equals(r.param("method"))));
    }
}
