package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerState;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    static ServerState.User member(StubServer server, String email, String password) {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = email;
        user.password = password;
        user.firstName = "Dana";
        user.lastName = "Levi";
        return user;
    }

    static View view(MainActivity activity, int id) {
        return activity.getScreenManager().currentFragment().getView().findViewById(id);
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    static void click(MainActivity activity, int id) {
        view(activity, id).performClick();
        StartDriver.runUntil(() -> true);
    }

    @Test
    public void logsInFromTheMenu() {
        ServerState.User dana = member(server, "dana@example.com", "secret1");
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuLogin));

        type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret1");
        click(activity, LupaGroupResourceIds.LOGIN_BTN);
        StartDriver.runUntil(() -> !"LOGIN".equals(activity.getScreenManager().getCurrentScreen()));

        LupaApplication app = (LupaApplication) activity.getApplication();
        assertEquals(dana, server.state.userOf(app.getSettings().getToken()));
        assertFalse(app.getSettings().isAnonymousUser());
        assertEquals("Dana Levi", ((android.widget.TextView) activity.menuFragment.getView()
                .findViewById(LupaGroupResourceIds.menuHeaderName)).getText().toString());
    }
}
