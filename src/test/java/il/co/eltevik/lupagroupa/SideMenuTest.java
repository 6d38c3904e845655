package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.ServerState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    @Test
    public void theGuestMenusItemsOpenTheirScreens() {
        MainActivity activity = StartDriver.startToFirstScreen(server);

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuTerms));
        assertEquals("TERMS_OF_USE", activity.getScreenManager().getCurrentScreen());

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuSettings));
        assertEquals("SETTINGS", activity.getScreenManager().getCurrentScreen());

        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuLogin));
        assertEquals("LOGIN", activity.getScreenManager().getCurrentScreen());
    }

    /** Hebrew chosen in Settings' language list: the app turns right-to-left, and Settings names Hebrew. */
    @Test
    public void settingsNamesTheLanguageChosen() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuSettings));
        StartDriver.tap(activity.findViewById(R.id.settingsLanguage));
        StartDriver.tap(StartDriver.findShown(activity.getWindow().getDecorView(), "Hebrew"));

        // The app's window was made anew in Hebrew.
        MainActivity hebrew = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertEquals(View.LAYOUT_DIRECTION_RTL, hebrew.getWindow().getDecorView().getLayoutDirection());
        hebrew.onBackPressed();
        StartDriver.runUntil(() -> "SETTINGS".equals(hebrew.getScreenManager().getCurrentScreen()));
        assertEquals(hebrew.getString(R.string.settings_language, "עברית"), ((TextView) hebrew.findViewById(R.id.settingsLanguage)).getText().toString());
    }

    /** A new user, a guest, opens the menu with the first screen's menu button and logs in from it. */
    @Test
    public void aGuestOpensTheMenuWithTheMenuButton() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.openMenuWithButton(activity);

        StartDriver.tap(StartDriver.findShown(activity.menuView, activity.getString(StringIds2.menuLogin)));
        assertEquals("LOGIN", activity.getScreenManager().getCurrentScreen());
    }

    @Test
    public void aLoggedInUsersMenuItemsOpenTheirScreens() {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        String token = server.state.issueToken(user);
        server.state.config.put("booksPriceList", true);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        MainActivity activity = StartDriver.startToFirstScreen(server);

        String[][] items = {
                {activity.getString(StringIds2.menuAccount), "PERSONAL_INFORMATION"},
                {activity.getString(StringIds2.menuOrderList), "ORDER_LIST"},
                {activity.getString(StringIds2.menuBooksPriceList), "PRICE_CALCULATOR"},
                {activity.getString(StringIds2.menuProjects), "ALBUM_LIST"},
        };
        for (String[] item : items) {
            StartDriver.clickMenuItem(activity, item[0]);
            StartDriver.runUntil(() -> item[1].equals(activity.getScreenManager().getCurrentScreen()));
        }
    }
}
