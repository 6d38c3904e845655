package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

        logOut(activity);

        assertTrue(TextUtils.isEmpty(activity.getLupaApplication().getSettings().getToken()));
        synchronized (server.state) {
            assertFalse(server.state.usersByToken.containsKey(token));
        }
    }

    private static void logOut(MainActivity activity) {
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuLogout));
        StartDriver.runUntil(() -> "LOGIN".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** The app started again after Log out opens on the login screen, not on an empty album list. */
    @Test
    public void theAppStartedAgainAfterLogoutOpensOnTheLoginScreen() {
        loggedIn();
        MainActivity first = StartDriver.startToFirstScreen(server);
        logOut(first);
        first.finish();

        MainActivity activity = StartDriver.startToFirstScreen(server);
        assertEquals("LOGIN", activity.getScreenManager().getCurrentScreen());
    }

    /** Back on the login screen, the only one left after Log out, asks before leaving; Yes closes the app. */
    @Test
    public void backOnTheLoginScreenAsksBeforeTheAppCloses() {
        loggedIn();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        logOut(activity);

        activity.onBackPressed();
        StartDriver.runUntil(() -> CalendarTest.dialogText().contains("Exit the app?"));
        StartDriver.tap(StartDriver.findShown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes"));
        StartDriver.runUntil(activity::isFinishing);
    }

    /** Continuing without login after Log out starts a guest session: the new-album screen, a guest's menu. */
    @Test
    public void continuingWithoutLoginAfterLogoutStartsAGuestSession() {
        loggedIn();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        logOut(activity);

        TextView link = activity.findViewById(LupaGroupResourceIds.TALK_ABOUT_US);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        StartDriver.runUntil(() -> "NEW_ALBUM".equals(activity.getScreenManager().getCurrentScreen()));

        assertTrue(activity.getLupaApplication().getSettings().isAnonymousUser());
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuLogin));
        assertEquals("LOGIN", activity.getScreenManager().getCurrentScreen());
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

    /** A token refused as My account loads logs the user out to the login screen, which stays on. */
    @Test
    public void aTokenRefusedOnMyAccountLeavesTheLoginScreenOn() {
        String token = loggedIn();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        synchronized (server.state) {
            server.state.usersByToken.remove(token);
        }

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuAccount));
        StartDriver.runUntil(() -> TextUtils.isEmpty(activity.getLupaApplication().getSettings().getToken())
                && !"PERSONAL_INFORMATION".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals("LOGIN", activity.getScreenManager().getCurrentScreen());
        assertTrue(activity.findViewById(LupaGroupResourceIds.LOGIN_BTN).isShown());
    }
}
