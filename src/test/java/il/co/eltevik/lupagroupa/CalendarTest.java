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
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        StartDriver.runUntil(() -> true);
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        click(screen(activity), "Next");
        assertEquals("CALENDAR_SETUP", activity.getScreenManager().getCurrentScreen());

        StartDriver.runUntil(() -> screen(activity).findViewById(IdRes.monthSpinner).isShown());
        ((TextView) screen(activity).findViewById(IdRes.nameInput)).setText("Family 2027");
        click(screen(activity), "Next");
        StartDriver.runUntil(() -> "CALENDAR_PERSONAL_DATE_LIST".equals(activity.getScreenManager().getCurrentScreen()));

        stubserver.CalendarHandler.Calendar calendar = server.state.calendars.values().iterator().next();
        assertEquals("Family 2027", calendar.name);
        assertEquals("A3_P", calendar.format);
        assertEquals(2, calendar.skin);
        assertEquals("Family 2027", activity.getUploadQueue().getCalendarName());
    }
}
