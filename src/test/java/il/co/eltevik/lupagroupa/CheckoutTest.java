package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.checkout.CheckoutFragment;
import il.co.eltevik.lupagroupa.checkout.SnapshotsProcessParams;
import stubserver.ServerState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;
    private final ServerState.User user = signedUpUser(server);

    /** A user with an account (not a guest). */
    static ServerState.User signedUpUser(StubServer server) {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        return user;
    }

    /** The user signed in, as the login screen leaves the settings, and the app started. */
    MainActivity startSignedIn() {
        return startSignedIn(server, user);
    }

    static MainActivity startSignedIn(StubServer server, ServerState.User user) {
        ServerRule.signIn(server, user);
        return StartDriver.startToFirstScreen(server);
    }

    /** An album of the user's, closed and in the basket (made after the start, as the album list is no part of this). */
    ServerState.Album albumInBasket(String name) {
        ServerState.Album album = server.state.newAlbum(user);
        album.name = name;
        album.type = "ALBUM";
        album.status = "CLOSED";
        album.inBasket = true;
        return album;
    }

    static <T> T screen(MainActivity activity) {
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentById(LupaGroupResourceIds.mainContainer);
        return fragment;
    }

    /** A book's order warning, once it shows: its box ticked and accepted. */
    static void acceptBookWarning() {
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        StartDriver.tap(warning.findViewById(ViewIds.warning_checkbox));
        StartDriver.tap(warning.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void theMenusBasketShowsTheCountAndTheCheckoutPagePaysAndCloses() throws IOException {
        user.basketBooks = 2;
        MainActivity activity = startSignedIn();
        ServerState.Album album = albumInBasket("Summer");
        ServerState.Album winter = albumInBasket("Winter");
        StartDriver.runUntil(() -> activity.getBasketCount() == 2);
        activity.toggleDrawer();
        TextView badge = activity.menuFragment.getView().findViewById(LupaGroupResourceIds.menuBasket).findViewById(LupaGroupResourceIds.menuBasketBadge);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.toggleDrawer();

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBasket));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);
        View loader = checkout.getView().findViewById(IdRes.blockingOverlay);
        assertEquals(View.VISIBLE, loader.getVisibility());
        WebPage page = WebPage.open(checkout.getWebView(), checkout.getUrl());
        assertTrue(page.html.contains("Summer"));
        assertEquals(View.INVISIBLE, loader.getVisibility()); // the page's hideLoader
        WebScreensTest.assertFillsTheScreen(activity, checkout.getWebView());
        Toolbar toolbar = checkout.getView().findViewById(IdRes.toolbar);
        assertEquals("Checkout", toolbar.getTitle().toString());
        assertEquals("basket", checkout.currentPage);

        // A book removed on the page leaves the basket and is not paid for.
        page = page.click("remove-" + winter.token);
        assertFalse(page.html.contains("Winter"));
        page = page.click("pay");
        assertTrue(checkout.ordered);
        assertEquals("PRODUCTION", album.status);
        assertEquals("CLOSED", winter.status);
        assertEquals(0, user.basketBooks);
        page.click("exit");
        assertFalse("CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** A guest's Buy of a closed album asks for a login; logged in to an existing account, the basket page holds the album and pays for it. */
    @Test
    public void aGuestsBuyOfAClosedAlbumLogsInAndPaysForIt() throws IOException {
        AccountTest.member(server, "noa@example.com", "secret12");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.Album trip = AlbumsTest.album(server, AccountTest.userOfTheApp(server, activity), "Trip", 24);
        trip.status = "CLOSED";
        activity.getScreenManager().popToAlbumList();
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()) && AlbumsTest.listText(activity).contains("Trip"));
        StartDriver.tap(StartDriver.findShown(AlbumsTest.rowOf(activity, "Trip"), activity.getString(R.string.album_buy)));
        AccountTest.runUntilScreen(activity, "LOGIN");
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "noa@example.com");
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        AccountTest.click(activity, LupaGroupResourceIds.LOGIN_BTN);
        AccountTest.runUntilScreen(activity, "CHECKOUT");

        CheckoutFragment checkout = screen(activity);
        WebPage.open(checkout.getWebView(), checkout.getUrl()).click("pay");
        assertEquals("PRODUCTION", trip.status);
    }

    /** The basket opened and its page's "add books" tapped: the add-books screen's list, once it shows its rows. */
    RecyclerView openAddBooks(MainActivity activity, int rows) throws IOException {
        activity.getScreenManager().openCart(null);
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);
        WebPage.open(checkout.getWebView(), checkout.getUrl()).click("add");
        StartDriver.runUntil(() -> "CHECKOUT_ADD_BOOKS".equals(activity.getScreenManager().getCurrentScreen()));
        RecyclerView list = ((BaseFragment) screen(activity)).getView().findViewById(R.id.albums_list);
        StartDriver.runUntil(() -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void addBooksFromTheCheckoutPageAddsTheChosenAlbumsToTheBasket() throws IOException {
        MainActivity activity = startSignedIn();
        ServerState.Album trip = closedAlbumWithBook();
        ServerState.Album winter = albumInBasket("Winter");
        winter.inBasket = false;
        albumInBasket("Spring");
        user.basketBooks = 1;
        String before = activity.getScreenManager().getCurrentScreen();
        RecyclerView list = openAddBooks(activity, 2);
        assertEquals("Trip", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        // The book's cover is drawn in its row; a chosen row shows its mark.
        StartDriver.runUntil(() -> ((ViewGroup) list.getChildAt(0).findViewById(R.id.cover_frame)).getChildCount() > 0);
        StartDriver.tap(list.getChildAt(0));
        View mark = list.getChildAt(0).findViewById(R.id.check_icon);
        assertTrue(mark.isShown() && mark.getHeight() > 0);
        list.getChildAt(1).performClick();
        // Next is ignored while the covers' request shows its blocking loader, and stays disabled
        // for half a second after the screen shows: clickText waits for both.
        AlbumsTest.clickText(activity, activity.getString(R.string.checkout_add_books_next));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));

        assertTrue(trip.inBasket && winter.inBasket);
        assertEquals(3, user.basketBooks);
        // The basket shows the books in place of the add-books screen and the basket before it: closing it leaves both.
        CheckoutFragment basket = screen(activity);
        WebPage page = WebPage.open(basket.getWebView(), basket.getUrl());
        assertTrue(page.html.contains("Winter"));
        page.click("exit");
        StartDriver.runUntil(() -> before.equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** One book chosen and its order warning turned back: the add-books screen closes to the basket, the book not in it. */
    @Test
    public void backOnTheOrderWarningOfAnAddedBookClosesAddBooks() throws IOException {
        MainActivity activity = startSignedIn();
        ServerState.Album trip = closedAlbumWithBook();
        RecyclerView list = openAddBooks(activity, 1);
        StartDriver.tap(list.getChildAt(0));
        AlbumsTest.clickText(activity, activity.getString(R.string.checkout_add_books_next));

        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        StartDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        assertFalse(trip.inBasket);
    }

    /** One book chosen alone that can't go on (no book tree; an empty frame's dialog dismissed): the add-books screen closes to the basket. */
    @Test
    public void aBookAddedAloneThatStopsClosesAddBooks() throws IOException {
        MainActivity activity = startSignedIn();
        ServerState.Album winter = albumInBasket("Winter");
        winter.inBasket = false;
        StartDriver.tap(openAddBooks(activity, 1).getChildAt(0));
        AlbumsTest.clickText(activity, activity.getString(R.string.checkout_add_books_next));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));

        ServerState.Album trip = closedAlbumWithBook();
        trip.tree = trip.tree.replace("\"m_unique_id\":105,\"m_folderID\":25", "\"m_unique_id\":105,\"m_folderID\":0"); // its fifth frame empty
        StartDriver.tap(openAddBooks(activity, 2).getChildAt(1));
        AlbumsTest.clickText(activity, activity.getString(R.string.checkout_add_books_next));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(StringIds.empty_slots_title)) != null);
        // the sentence is the dialog's message, under its title
        assertEquals("Some pages still have empty photo frames. Fill them before ordering.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(LupaGroupResourceIds.v1)).getText().toString());
        ShadowDialog.getLatestDialog().cancel();
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** One book chosen, its warning accepted, and its snapshots cancelled: the add-books screen closes with them, back to the basket. */
    @Test
    public void cancellingTheSnapshotsOfAnAddedBookClosesAddBooks() throws IOException {
        MainActivity activity = startSignedIn();
        closedAlbumWithBook();
        StartDriver.tap(openAddBooks(activity, 1).getChildAt(0));
        AlbumsTest.clickText(activity, activity.getString(R.string.checkout_add_books_next));
        acceptBookWarning();

        StartDriver.runUntil(() -> "SNAPSHOTS_PROCESS".equals(activity.getScreenManager().getCurrentScreen()));
        activity.onBackPressed();
        StartDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /**
     * The page asks for the snapshots of the album's order that has none: the snapshots screen
     * opens on that order and keeps it in the settings, where the start-up resumes it. Stopped, it
     * goes back to the basket, whose page asks for them no more.
     */
    @Test
    public void theCheckoutPageAsksForTheOrdersSnapshots() throws IOException {
        MainActivity activity = startSignedIn();
        ServerState.Album album = albumInBasket("Summer");
        ServerState.Order order = server.state.newOrder(user, album.token);
        activity.getScreenManager().openCart(album.token);
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);

        WebPage.open(checkout.getWebView(), checkout.getUrl());
        StartDriver.runUntil(() -> "SNAPSHOTS_PROCESS".equals(activity.getScreenManager().getCurrentScreen()));
        SnapshotsProcessParams resumable = activity.getLupaApplication().getSettings().snapshotsOp.read();
        assertEquals(order.orderId, resumable.getOrderId());
        assertEquals(album.token, resumable.getEventToken());

        activity.onBackPressed();
        StartDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        WebPage.open(checkout.getWebView(), checkout.getUrl());
        assertEquals("CHECKOUT", activity.getScreenManager().getCurrentScreen());
    }

    /** An empty basket's payment is refused: no order, and closing goes back; the terms link opens outside the app. */
    @Test
    public void anEmptyBasketsPaymentFailsAndClosingGoesBack() throws IOException {
        MainActivity activity = startSignedIn();
        String before = activity.getScreenManager().getCurrentScreen();
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBasket));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);
        WebPage page = WebPage.open(checkout.getWebView(), checkout.getUrl());

        page.click("terms");
        android.content.Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(server.getBaseUri() + "terms.aspx", link.getDataString());

        page = page.click("pay");
        assertTrue(page.html.contains("Your basket is empty."));
        assertFalse(checkout.ordered);
        page.click("exit");
        assertEquals(before, activity.getScreenManager().getCurrentScreen());
    }

    /** The basket page's links: a book's preview opens its flip-book as a basket preview; "My albums" goes to the album list. */
    @Test
    public void theBasketPagesPreviewAndAlbumsLinksOpenTheirScreens() throws IOException {
        MainActivity activity = startSignedIn();
        ServerState.Album album = closedAlbumWithBook();
        album.inBasket = true;
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBasket));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);

        WebPage.open(checkout.getWebView(), checkout.getUrl()).click("preview-" + album.token);
        StartDriver.runUntil(() -> "FLIPBOOK_BASKET_PREVIEW".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals(album.token, ((BaseFragment) screen(activity)).getArguments().getString("EVENT_TOKEN"));

        activity.getScreenManager().goBack();
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment back = screen(activity);
        WebPage.open(back.getWebView(), back.getUrl()).click("albums");
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** Back on the page's screen after the basket (a payment's thanks) takes the page back to its basket. */
    @Test
    public void backOnThePagesNextScreenGoesBackToTheBasket() throws IOException {
        user.basketBooks = 1;
        MainActivity activity = startSignedIn();
        albumInBasket("Summer");
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBasket));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);
        WebPage page = WebPage.open(checkout.getWebView(), checkout.getUrl()).click("pay");
        assertEquals("thanks", checkout.currentPage);

        activity.onBackPressed();
        page = page.called();
        assertTrue(page.html.contains("<ul id='basket'>"));
        assertEquals("basket", checkout.currentPage);
        assertEquals("CHECKOUT", activity.getScreenManager().getCurrentScreen());
    }

    /** A guest's basket asks to sign in first; signed in, the basket opens. */
    @Test
    public void aGuestsBasketAsksToSignIn() {
        AccountTest.member(server, "noa@example.com", "secret12");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBasket));
        StartDriver.runUntil(() -> "LOGIN".equals(activity.getScreenManager().getCurrentScreen()));
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "noa@example.com");
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        AccountTest.click(activity, LupaGroupResourceIds.LOGIN_BTN);
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /**
     * The flip-book's basket button on a closed album with a full book: the warning accepted, the
     * book goes to the basket as an order, its spreads are rendered and sent as that order's
     * snapshots, the server is told they are complete, and nothing is left to resume.
     */
    @Test
    public void theFlipBooksBasketSendsTheBooksSnapshots() {
        MainActivity activity = startSignedIn();
        ServerState.Album album = closedAlbumWithBook();
        activity.getScreenManager().showFlipbook(album.token, false);
        // The book loaded and its blocking loader gone, as a user sees it before tapping the basket.
        StartDriver.runUntil(() -> activity.getScreenManager().currentFragment() instanceof FlipActivity
                && ((FlipActivity) activity.getScreenManager().currentFragment()).cacheItem != null
                && !((FlipActivity) activity.getScreenManager().currentFragment()).isBlockingLoaderVisible(true));
        StartDriver.tap(activity.getScreenManager().currentFragment().getView().findViewById(R.id.cart_button));

        acceptBookWarning();

        StartDriver.runUntil(() -> server.state.orders.values().stream().anyMatch(o -> "snapshots".equals(o.status)));
        ServerState.Order order = server.state.orders.values().iterator().next();
        assertEquals(album.token, order.eventToken);
        assertTrue(album.inBasket);
        assertEquals(3, order.snapshots.size()); // the cover and the two spreads
        // The basket opens on the book, its count reloaded.
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()) && activity.getBasketCount() == 1);
        assertEquals(album.token, ((CheckoutFragment) screen(activity)).getEventToken());
        assertEquals(null, activity.getLupaApplication().getSettings().snapshotsOp.read());
    }

    /**
     * Snapshots left unfinished when the app stopped: the next start tells the server that the
     * order's snapshots failed and forgets them.
     */
    @Test
    public void theNextStartReportsUnfinishedSnapshotsAsFailed() {
        ServerState.Album album = closedAlbumWithBook();
        ServerState.Order order = server.state.newOrder(user, album.token);
        StartDriver.app(server).getSettings().snapshotsOp.write(SnapshotsProcessParams.create(
                FlowGoBasket.FlowKind.V4, FlowGoBasket.Mode.GENERIC, album.token, order.orderId, null));
        MainActivity activity = startSignedIn();

        StartDriver.runUntil(() -> activity.getLupaApplication().getSettings().snapshotsOp.read() == null);
        assertEquals("snapshots_failed", order.status);
        // The album list shows its row before the test ends: its answer would otherwise reach the next test's start.
        StartDriver.runUntil(() -> StartDriver.findShown(activity.getWindow().getDecorView(), album.name) != null);
    }

    /** The snapshots of an order its owner has since cancelled are refused: the app says so and sends none. */
    @Test
    public void aCancelledOrdersSnapshotsAreRefused() throws IOException {
        MainActivity activity = startSignedIn();
        ServerState.Album album = closedAlbumWithBook();
        album.inBasket = true;
        ServerState.Order order = server.state.newOrder(user, album.token);
        order.status = "canceled";
        activity.getScreenManager().openCart(album.token);
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);
        WebPage.open(checkout.getWebView(), checkout.getUrl());

        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        activity.getString(StringIds.snapshotsCanceledByOwner)) != null);
        assertTrue(order.snapshots.isEmpty());
    }

    /** A closed album of the user's with its book: the editor tests' tree, its photos on the server, no empty slot. */
    ServerState.Album closedAlbumWithBook() {
        ServerState.Album album = server.state.newAlbum(user);
        album.name = "Trip";
        album.type = "REGULAR";
        album.status = "CLOSED";
        JsonObject book = JsonParser.parseReader(new java.io.InputStreamReader(
                getClass().getResourceAsStream("/editor/book_tree.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // The empty slot filled with a fifth photo.
        JsonObject filled = book.getAsJsonObject("m_treeV5").getAsJsonObject("m_book_subtree").getAsJsonArray("m_tree_tmages")
                .get(0).getAsJsonObject().deepCopy();
        filled.addProperty("m_unique_id", 105);
        filled.addProperty("m_folderID", 25);
        filled.addProperty("m_image_name", "e.jpg");
        book.getAsJsonObject("m_treeV5").getAsJsonObject("m_book_subtree").getAsJsonArray("m_tree_tmages").add(filled);
        String tree = book.getAsJsonObject("m_treeV5").toString().replace("\"tok1\"", "\"" + album.token + "\"")
                .replace("EMPTY_CONTAINER", "IMAGE_TYPE");
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg", "d.jpg", "e.jpg"}) {
            tree = tree.replace("\"" + name + "\"", "\"" + server.state.addImage(album, user, EditorTest.jpeg(80, 60)).id + "\"");
        }
        album.tree = tree;
        album.creationTime = book.getAsJsonObject("m_treeV5").get("m_creationTime").getAsString();
        album.treeResources = book.get("m_treeV5Resources").toString();
        return album;
    }

    /**
     * What a WebView's JavaScript would do with a page of the stand-in (Robolectric runs none): its
     * scripts' calls of the "LupaNative" bridge, made on the bridge the app gave the web view, and a
     * click's: an element's onclick calls, or the page it goes to (location='…'), loaded and run; a
     * function of the page runs when the app calls it.
     */
    static final class WebPage {
        private static final Pattern CALL = Pattern.compile("LupaNative\\.(\\w+)\\(((?:'[^']*'|[^)'])*)\\)");
        private static final Pattern ARG = Pattern.compile("'([^']*)'|([\\w.-]+)");
        final WebView view;
        final String url;
        final String html;

        private WebPage(WebView view, String url, String html) {
            this.view = view;
            this.url = url;
            this.html = html;
        }

        static WebPage open(WebView view, String url) throws IOException {
            String html;
            try (InputStream in = new URL(url).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            WebPage page = new WebPage(view, url, html);
            StringBuilder scripts = new StringBuilder();
            Matcher script = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL).matcher(html);
            while (script.find()) {
                scripts.append(script.group(1)).append('\n');
            }
            page.call(scripts.toString().replaceAll("function \\w+\\(\\) \\{[^}]*\\}", ""));
            return page;
        }

        WebPage click(String id) throws IOException {
            Matcher element = Pattern.compile("id='" + id + "'[^>]*onclick=\"([^\"]*)\"").matcher(html);
            assertTrue("no clickable " + id + " in " + html, element.find());
            return run(element.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
        }

        /** The page's form sent as a WebView sends it (to its action, by GET): its hidden inputs and the user's (name, value, …). */
        WebPage submit(String id, String... typed) throws IOException {
            Matcher form = Pattern.compile("<form id='" + id + "' action='([^']*)'>(.*?)</form>").matcher(html);
            assertTrue("no form " + id + " in " + html, form.find());
            StringBuilder query = new StringBuilder();
            Matcher hidden = Pattern.compile("type='hidden' name='(\\w+)' value='([^']*)'").matcher(form.group(2));
            while (hidden.find()) {
                query.append(hidden.group(1)).append('=').append(java.net.URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8)).append('&');
            }
            for (int i = 0; i < typed.length; i += 2) {
                assertTrue("no input " + typed[i] + " in " + form.group(2), form.group(2).contains("<input name='" + typed[i] + "'"));
                query.append(typed[i]).append('=').append(java.net.URLEncoder.encode(typed[i + 1], StandardCharsets.UTF_8)).append('&');
            }
            return open(view, new URL(new URL(url), form.group(1) + "?" + query).toString());
        }

        /** The page's function the app called last (loadUrl("javascript:name()")), run. */
        WebPage called() throws IOException {
            String name = shadowOf(view).getLastLoadedUrl().replaceAll("javascript:(\\w+)\\(\\)", "$1");
            Matcher function = Pattern.compile("function " + name + "\\(\\) \\{([^}]*)\\}").matcher(html);
            assertTrue("no function " + name + " in " + html, function.find());
            return run(function.group(1));
        }

        private WebPage run(String code) throws IOException {
            Matcher go = Pattern.compile("location='([^']*)'").matcher(code);
            if (go.find()) {
                return open(view, new URL(new URL(url), go.group(1)).toString());
            }
            call(code);
            return this;
        }

        private void call(String code) {
            Object bridge = shadowOf(view).getJavascriptInterface("LupaNative");
            if (bridge == null) {
                return; // the pages call the bridge only where the app gives one (window.LupaNative)
            }
            Matcher call = CALL.matcher(code);
            while (call.find()) {
                List<String> args = new ArrayList<>();
                Matcher arg = ARG.matcher(call.group(2));
                while (arg.find()) {
                    args.add(arg.group(1) != null ? arg.group(1) : arg.group(2));
                }
                invoke(bridge, call.group(1), args);
            }
            StartDriver.runUntil(() -> true);
        }

        private static void invoke(Object bridge, String name, List<String> args) {
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
                    Object[] values = new Object[args.size()];
                    for (int i = 0; i < values.length; i++) {
                        Class<?> type = method.getParameterTypes()[i];
                        values[i] = type == int.class ? (Object) Integer.valueOf(args.get(i))
                                : type == boolean.class ? (Object) Boolean.valueOf(args.get(i)) : args.get(i);
                    }
                    try {
                        method.invoke(bridge, values);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(name, e);
                    }
                    return;
                }
            }
            throw new AssertionError("the bridge has no " + name + " of " + args.size());
        }
    }
}
