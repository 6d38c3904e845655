package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerState;
import stubserver.StubServer;

/** The web screens, each loading its page from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    private static String title(BaseFragment screen) {
        return String.valueOf(((Toolbar) screen.getView().findViewById(IdRes.toolbar)).getTitle());
    }

    /** The page's frame fills the screen under the toolbar (Robolectric's WebView measures no size itself). */
    static void assertFillsTheScreen(MainActivity activity, WebView page) {
        StartDriver.runUntil(() -> ((android.view.View) page.getParent()).getHeight() > activity.getWindow().getDecorView().getHeight() / 2);
    }

    @Test
    public void theMenusPriceListTermsAndContactOpenTheirPages() throws IOException {
        server.state.config.put("booksPriceList", true);
        StartDriver.app(server).getSettings().inAppInfoUri.setValue(server.getBaseUri() + "in-app.aspx");
        MainActivity activity = StartDriver.startToFirstScreen(server);

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuPriceList));
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBooksPriceList));
        assertEquals("PRICE_CALCULATOR", activity.getScreenManager().getCurrentScreen());
        PriceCalculatorFragment prices = CheckoutTest.screen(activity);
        assertEquals(activity.getString(StringIds2.priceCalculatorTitle), title(prices));
        CheckoutTest.WebPage page = CheckoutTest.WebPage.open(prices.getWebView(), shadowOf(prices.getWebView()).getLastLoadedUrl());
        assertTrue(page.url, page.url.startsWith(server.getBaseUri() + "simulator.aspx"));
        assertTrue(page.html.contains("id='price'"));
        assertFillsTheScreen(activity, prices.getWebView());

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuTerms));
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).stream().anyMatch(line -> line.endsWith("Photos you upload stay yours.")));
        TermsOfUseFragment terms = CheckoutTest.screen(activity);
        assertEquals(activity.getString(StringIds.terms_of_use_title), title(terms));

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuContact));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof InAppInfoDialog && info.isShowing());
        WebView infoPage = info.findViewById(IdRes.inAppInfoWebView);
        assertEquals(server.getBaseUri() + "in-app.aspx", shadowOf(infoPage).getLastLoadedUrl());
        assertTrue(CheckoutTest.WebPage.open(infoPage, shadowOf(infoPage).getLastLoadedUrl()).html.contains("Photo books, calendars"));
        info.findViewById(IdRes.inAppInfoClose).performClick();
        assertTrue(!info.isShowing());
    }

    @Test
    public void aSignedInUsersOrderListShowsTheirOrders() throws IOException {
        server.state.config.put("orderlist_uri", server.getBaseUri() + "orders.aspx?t=");
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        ServerState.Order order = server.state.newOrder(user, "album1");
        MainActivity activity = CheckoutTest.startSignedIn(server, user);

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuOrderList));
        assertEquals("ORDER_LIST", activity.getScreenManager().getCurrentScreen());
        OrderListFragment orders = CheckoutTest.screen(activity);
        assertEquals(activity.getString(StringIds2.orderListTitle), title(orders));
        String url = shadowOf(orders.getWebView()).getLastLoadedUrl();
        assertEquals(server.getBaseUri() + "orders.aspx?t=" + activity.getLupaApplication().getProtocol().getToken(), url);
        assertTrue(CheckoutTest.WebPage.open(orders.getWebView(), url).html.contains("<li>" + order.orderId + " open"));
        assertFillsTheScreen(activity, orders.getWebView());
    }

    /** An open order's Pay link on the order list page, tapped: the app leaves the list for its basket. */
    @Test
    public void anOpenOrdersPayLinkOpensTheBasket() throws IOException {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        ServerState.Order order = server.state.newOrder(user, "album1");
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        payFromOrderList(activity, order);
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** The same Pay link with My orders opened over an album's image list: the basket too, not back to the album. */
    @Test
    public void anOpenOrdersPayLinkOverAnAlbumOpensTheBasket() throws IOException {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        AlbumsTest.album(server, user, "Golan Spring Hike", 1);
        ServerState.Order order = server.state.newOrder(user, "album1");
        MainActivity activity = CheckoutTest.startSignedIn(server, user);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Golan Spring Hike"));
        AlbumsTest.rowOf(activity, "Golan Spring Hike").findViewById(IdRes.album_cover_ratio_layout).performClick();
        StartDriver.runUntil(() -> "IMAGE_LIST".equals(activity.getScreenManager().getCurrentScreen()));
        payFromOrderList(activity, order);
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** Opens My orders from the menu and taps the order's Pay link on its page. */
    private static void payFromOrderList(MainActivity activity, ServerState.Order order) throws IOException {
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuOrderList));
        WebView page = ((OrderListFragment) CheckoutTest.screen(activity)).getWebView();
        String html = CheckoutTest.WebPage.open(page, shadowOf(page).getLastLoadedUrl()).html;
        java.util.regex.Matcher pay = java.util.regex.Pattern.compile("id='pay-" + order.orderId + "' href='([^']*)'").matcher(html);
        assertTrue(html, pay.find());

        // The WebView asks its client about the tapped link; a link the client leaves, it loads itself.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(pay.group(1)); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        }));
    }

    @Test
    public void theAccessibilityStatementLoadsItsPage() throws IOException {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        activity.getScreenManager().showAccessibilityStatement();
        StartDriver.runUntil(() -> "ACCESSIBILITY_STATEMENT".equals(activity.getScreenManager().getCurrentScreen()));
        AccessibilityFragment statement = CheckoutTest.screen(activity);
        String url = shadowOf(statement.getWebView()).getLastLoadedUrl();
        assertEquals(server.getBaseUri() + "accessibility.aspx", url);
        assertTrue(CheckoutTest.WebPage.open(statement.getWebView(), url).html.contains("screen readers"));
        assertFillsTheScreen(activity, statement.getWebView());
    }
}
