package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.fcm.LupaFirebaseMessagingService;
import stubserver.ServerState;
import stubserver.StubServer;

/** Pushes, the FCM token, network state, and the logs the user sends (from the menu, after a crash). */
@RunWith(RobolectricTestRunner.class)
public class PushAndServicesTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private static RemoteMessage push(String... keysAndValues) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return builder.build();
    }

    private static List<Notification> notifications(MainActivity activity) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A "lupa" push is shown, and the app stops uploading to the album the friend was removed from. */
    @Test
    public void aLupaPushIsShownAndReachesTheApp() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        LupaFirebaseMessagingService service = Robolectric.setupService(LupaFirebaseMessagingService.class);
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
            // earlier upload-service starts
        }

        service.onMessageReceived(push("message", "Noa removed you from Trip",
                "lupa", "{\"action_name\":\"frienddelete\",\"event_token\":\"E1\",\"master_name\":\"Noa\",\"event_name\":\"Trip\"}"));
        StartDriver.runUntil(() -> true);

        List<Notification> shown = notifications(activity);
        assertEquals(1, shown.size());
        assertEquals("Noa removed you from Trip", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("ACTION CANCEL ALBUM", cancel.getAction());
        assertEquals("E1", cancel.getStringExtra("EVENT_TOKEN"));
    }

    /** AppsFlyer pushes and pushes without a "lupa" object or a message show nothing. */
    @Test
    public void otherPushesShowNothing() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        LupaFirebaseMessagingService service = Robolectric.setupService(LupaFirebaseMessagingService.class);
        service.onMessageReceived(push("af", "1", "message", "hi", "lupa", "{}"));
        service.onMessageReceived(push("message", "hi"));
        service.onMessageReceived(push("lupa", "{\"action_name\":\"frienddelete\"}"));
        StartDriver.runUntil(() -> true);
        assertTrue(notifications(activity).isEmpty());
    }

    /** A new FCM token reaches the server for the user; the same token again is not re-sent. */
    @Test
    public void aNewTokenReachesTheServer() {
        StartDriver.startToFirstScreen(server);
        ServerState.User user = server.state.users.get(0);
        LupaFirebaseMessagingService service = Robolectric.setupService(LupaFirebaseMessagingService.class);

        service.onNewToken("fcm-token-1");
        StartDriver.runUntil(() -> "fcm-token-1".equals(user.fcmToken));
        long sent = server.getReceived().stream().filter(r -> "updatefcmtoken".equals(r.param("method"))).count();
        service.onNewToken("fcm-token-1");
        StartDriver.runUntil(() -> true);
        assertEquals(sent, server.getReceived().stream().filter(r -> "updatefcmtoken".equals(r.param("method"))).count());
    }

    /** A long press on the version in the menu sends the logs to the server. */
    @Test
    public void theVersionLongPressSendsTheLogs() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        longPressVersion(activity);
        StartDriver.runUntil(() -> !server.state.logs.isEmpty());
        assertFalse(server.state.logs.get(0).crash);
        assertTrue(server.state.logs.get(0).zip.length > 0);
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(StartDriver.visibleText(activity).toString(), isShown(ShadowDialog.getLatestDialog(), activity.getString(StringIds2.logSentTitle)));
    }

    /** With the debug menu on, the long press opens the debug screens instead. */
    @Test
    public void theVersionLongPressOpensTheDebugScreensWhenEnabled() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        activity.getLupaApplication().getSettings().debugMenuEnabled.setValue(true);
        longPressVersion(activity);
        assertEquals("DEBUG_SELECTOR", activity.getScreenManager().getCurrentScreen());
        assertTrue(server.state.logs.isEmpty());
    }

    /** After a crash the next start asks, then sends the crash log to the crash address. */
    @Test
    public void aCrashIsReportedAtTheNextStart() {
        LupaApplication app = StartDriver.app(server);
        Loggy.ensureDirs();  // what the crash handler leaves behind
        Loggy.init(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> !server.state.logs.isEmpty());
        assertTrue(server.state.logs.get(0).crash);
        assertFalse(Loggy.wasCrashedFlag());
    }

    /**
     * The basket count fails while the network is down; when the connectivity broadcast says the
     * network is back, the app asks again (a broadcast of a lost network changes nothing).
     */
    @Test
    public void theNetworkComingBackReloadsWhatFailed() {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        user.basketBooks = 3;
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> activity.getBasketCount() == 3);
        user.basketBooks = 4;
        app.getSettings().serverUriMain.setValue("http://127.0.0.1:9/");
        app.configureServers();
        activity.startBasketIfNeeded();
        StartDriver.runUntil(() -> !app.listeners.isEmpty());
        app.getSettings().serverUriMain.setValue(server.getBaseUri());
        app.configureServers();

        connectivityChange(app, false);
        assertEquals(3, activity.getBasketCount());
        connectivityChange(app, true);
        StartDriver.runUntil(() -> activity.getBasketCount() == 4);
        assertTrue(app.listeners.isEmpty());
    }

    private static void connectivityChange(LupaApplication app, boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(change);
        StartDriver.runUntil(() -> true);
    }

    private static void longPressVersion(MainActivity activity) {
        activity.toggleDrawer();
        String version = activity.getString(StringIds2.menuVersion, "\u200e" + activity.getLupaApplication().getVersionName());
        View item = find(activity.menuFragment.getView(), version);
        while (!item.isLongClickable() && item.getParent() instanceof View) {
            item = (View) item.getParent();
        }
        item.performLongClick();
        StartDriver.runUntil(() -> true);
    }

    private static boolean isShown(Dialog dialog, String text) {
        return dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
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
}
