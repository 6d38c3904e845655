package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppSettings;
import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.StubServer;
import stubserver.ServerState;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    /** Dana, logged in: her token. */
    private String loggedIn() {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        return token;
    }

    /** The menu's logout logs the user out on the server, then here, and shows the login screen. */
    @Test
    public void theMenusLogoutLogsTheUserOutOnTheServerAndHere() {
        String token = loggedIn();
        MainActivity activity = StartDriver.startToFirstScreen(server);

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuLogout));
        StartDriver.runUntil(() -> "LOGIN".equals(activity.getScreenManager().getCurrentScreen()));

        assertTrue(TextUtils.isEmpty(activity.getLupaApplication().getSettings().getToken()));
        synchronized (server.state) {
            assertFalse(server.state.usersByToken.containsKey(token));
        }
    }

    /** The server refusing the user's token logs the user out and back to the login screen. */
    @Test
    public void aRefusedTokenLogsTheUserOut() {
        String token = loggedIn();
        LupaApplication app = StartDriver.app(server);
        MainActivity activity = StartDriver.startToFirstScreen(server);

        // Under the stand-in's lock: it may be answering the first screen's requests on its own threads.
        synchronized (server.state) {
            server.state.usersByToken.remove(token);
        }
        activity.startBasketIfNeeded();
        StartDriver.runUntil(() -> "LOGIN".equals(activity.getScreenManager().getCurrentScreen()));

        AppSettings settings = app.getSettings();
        assertTrue(TextUtils.isEmpty(settings.getToken()));
        assertEquals("LOGIN", activity.getScreenManager().getCurrentScreen());
    }
}
