package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import il.co.eltevik.lupagroupa.account.AccountType;
import stubserver.ServerState;
import stubserver.StubServer;

/** Calendars: format, design and set-up, then the personal dates the calendar prints. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    static ServerState.User user;

    /** A signed-in user's app at its first screen. */
    static MainActivity signedIn(StubServer server) {
        user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        user.firstName = "Dana";
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        return StartDriver.startToFirstScreen(server);
    }

    /** A link the user taps while the app runs. */
    static void openLink(MainActivity activity, String link) {
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        StartDriver.runUntil(() -> true);
    }

    /** Clicks the shown view with this text (or its clickable parent). */
    static void click(View root, String text) {
        View view = StartDriver.findShown(root, text);
        assertNotNull("no view shows " + text, view);
        StartDriver.tap(view);
    }

    static void answerDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        StartDriver.runUntil(() -> true);
    }

    /** The latest dialog's words. */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        if (ShadowDialog.getLatestDialog() == null) {
            return "";
        }
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** The toolbar's next button, once the screen allows it (BaseFragment enables actions 500 ms after a resume). */
    static void next(MainActivity activity, String word) {
        androidx.appcompat.widget.Toolbar toolbar = screen(activity).findViewById(IdRes.toolbar);
        StartDriver.runUntil(() -> toolbar.getMenu().findItem(IdRes.menuNext).isEnabled());
        click(screen(activity), word);
    }

    static View screen(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void aNewCalendarLinkGoesFromFormatThroughDesignAndSetUpToThePersonalDates() {
        MainActivity activity = signedIn(server);
        openLink(activity, "photobook-example://app?showscreen=newcalendar");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Wall calendar"));
        assertEquals("CALENDAR_SELECT_FORMAT", activity.getScreenManager().getCurrentScreen());
        answerDialog(DialogInterface.BUTTON_POSITIVE);

        click(screen(activity), "Large wall calendar");
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Modern"));
        GridView skins = screen(activity).findViewById(LupaGroupResourceIds.skinGrid);
        skins.performItemClick(skins.getChildAt(1), 1, 1);
        StartDriver.runUntil(() -> true);
        next(activity, "Next");
        assertEquals("CALENDAR_SETUP", activity.getScreenManager().getCurrentScreen());

        StartDriver.runUntil(() -> screen(activity).findViewById(IdRes.monthSpinner).isShown());
        ((TextView) screen(activity).findViewById(IdRes.nameInput)).setText("Family 2027");
        StartDriver.runUntil(() -> true);
        next(activity, "Next");
        StartDriver.runUntil(() -> "CALENDAR_PERSONAL_DATE_LIST".equals(activity.getScreenManager().getCurrentScreen()));

        stubserver.CalendarHandler.Calendar calendar = server.state.calendars.values().iterator().next();
        assertEquals("Family 2027", calendar.name);
        assertEquals("A3_P", calendar.format);
        assertEquals(2, calendar.skin);
        assertEquals("Family 2027", activity.getUploadQueue().getCalendarName());
    }

    @Test
    public void personalDatesAreListedAddedAndDeleted() {
        MainActivity activity = signedIn(server);
        user.dates.put("d1", new java.util.LinkedHashMap<>(java.util.Map.of("dateid", "d1", "month", 3, "day", 14, "text", "Mom's birthday", "image", "")));
        activity.getScreenManager().showCalendarPersonalDates(false);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Mom's birthday"));
        assertTrue(StartDriver.visibleText(activity).contains("March, 14"));

        click(screen(activity), "Add a date");
        assertEquals("CALENDAR_ADD_PERSONAL_DATE", activity.getScreenManager().getCurrentScreen());
        click(screen(activity), "June");
        click(screen(activity), "21");
        ((TextView) screen(activity).findViewById(R.id.personal_date_name)).setText("Wedding day");
        StartDriver.runUntil(() -> true);
        next(activity, "Save");
        StartDriver.runUntil(() -> dialogText().contains("The date is saved"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("Wedding day"));
        assertEquals("CALENDAR_PERSONAL_DATE_LIST", activity.getScreenManager().getCurrentScreen());
        assertEquals(2, user.dates.size());
        java.util.Map<String, Object> added = new java.util.ArrayList<>(user.dates.values()).get(1);
        assertEquals(java.util.List.of(6, 21, "Wedding day"), java.util.List.of(added.get("month"), added.get("day"), added.get("text")));

        click(screen(activity), "Delete");
        assertTrue(dialogText().contains("Delete this date?"));
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        StartDriver.runUntil(() -> !user.dates.containsKey("d1") && !StartDriver.visibleText(activity).contains("Mom's birthday"));
        assertEquals(1, user.dates.size());
    }

    @Test
    public void aCalendarNeedsANameBeforeItIsCreated() throws InterruptedException {
        MainActivity activity = signedIn(server);
        activity.getScreenManager().showCalendarSetup();
        StartDriver.runUntil(() -> screen(activity).findViewById(IdRes.monthSpinner) != null && screen(activity).findViewById(IdRes.monthSpinner).isShown());
        Thread.sleep(600);
        StartDriver.runUntil(() -> true);
        click(screen(activity), "Next");
        assertTrue(dialogText().contains("Give the calendar a name"));
        assertEquals("CALENDAR_SETUP", activity.getScreenManager().getCurrentScreen());
        assertTrue(server.state.calendars.isEmpty());
    }
}
