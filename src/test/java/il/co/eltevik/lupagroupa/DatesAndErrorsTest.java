package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Personal dates with their pictures, and the server's custom error screen. */
@RunWith(RobolectricTestRunner.class)
public class DatesAndErrorsTest {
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
    public void editingADateDeletedElsewhereShowsTheServersErrorScreenWhoseButtonGoesBack() {
        MainActivity activity = CalendarTest.signedIn(server);
        CalendarTest.user.dates.put("d1", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d1", "month", 3, "day", 14, "text", "Mom's birthday", "image", "")));
        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Mom's birthday"));
        CalendarTest.click(CalendarTest.screen(activity), "Edit");
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());

        CalendarTest.user.dates.remove("d1"); // deleted on another device
        CalendarTest.next(activity, "Save");
        StartDriver.runUntil(() -> activity.getScreenManager().isShowingCustomError());
        assertTrue(StartDriver.visibleText(activity).containsAll(java.util.List.of("Date not found", "This date was deleted on another device.")));

        CalendarTest.click(CalendarTest.screen(activity), "Back");
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());
        assertTrue(CalendarTest.user.dates.isEmpty());
    }
}
