package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.checkout.CheckoutFragment;
import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.ServerState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private StubServer server;
    private ServerState.User user;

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

    /** A signed-in user, as the login screen leaves the settings. */
    MainActivity startSignedIn() {
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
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

    @Test
    public void theMenusBasketShowsTheCountAndTheCheckoutPagePaysAndCloses() throws IOException {
        user.basketBooks = 1;
        MainActivity activity = startSignedIn();
        ServerState.Album album = albumInBasket("Summer");
        StartDriver.runUntil(() -> activity.getBasketCount() == 1);
        activity.toggleDrawer();
        TextView badge = activity.menuFragment.getView().findViewById(LupaGroupResourceIds.menuBasket).findViewById(LupaGroupResourceIds.menuBasketBadge);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.toggleDrawer();

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuBasket));
        StartDriver.runUntil(() -> "CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
        CheckoutFragment checkout = screen(activity);
        WebPage page = WebPage.open(checkout.getWebView(), checkout.getUrl());
        assertTrue(page.html.contains("Summer"));
        Toolbar toolbar = checkout.getView().findViewById(IdRes.toolbar);
        assertEquals("Checkout", toolbar.getTitle().toString());
        assertEquals("basket", checkout.currentPage);

        page = page.click("pay");
        assertTrue(checkout.ordered);
        assertEquals("PRODUCTION", album.status);
        assertEquals(0, user.basketBooks);
        page.click("exit");
        assertFalse("CHECKOUT".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /**
     * What a WebView's JavaScript would do with a page of the stand-in (Robolectric runs none): its
     * scripts' calls of the "LupaNative" bridge, made on the bridge the app gave the web view, and a
     * click's: an element's onclick calls, or the page it goes to (location='…'), loaded and run.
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
            page.call(scripts.toString());
            return page;
        }

        WebPage click(String id) throws IOException {
            Matcher element = Pattern.compile("id='" + id + "'[^>]*onclick=\"([^\"]*)\"").matcher(html);
            assertTrue("no clickable " + id + " in " + html, element.find());
            String code = element.group(1).replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
            Matcher go = Pattern.compile("location='([^']*)'").matcher(code);
            if (go.find()) {
                return open(view, new URL(new URL(url), go.group(1)).toString());
            }
            call(code);
            return this;
        }

        private void call(String code) {
            Object bridge = shadowOf(view).getJavascriptInterface("LupaNative");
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
