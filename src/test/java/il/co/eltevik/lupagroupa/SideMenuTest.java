package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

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
}
