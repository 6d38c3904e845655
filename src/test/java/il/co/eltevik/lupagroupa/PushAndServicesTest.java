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
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.settings.AppSettings;
import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.analytics.localytics.LocalyticsInboxListActivity;
import il.co.eltevik.lupagroupa.analytics.localytics.LocalyticsRichPushService;
import il.co.eltevik.lupagroupa.fcm.LupaFirebaseMessagingService;
import il.co.eltevik.lupagroupa.gcm.LupaGcmListenerService;
import il.co.eltevik.lupagroupa.gcm.LupaInstanceIDListenerService;
import il.co.eltevik.lupagroupa.gcm.LupaRegistrationIntentService;
import stubserver.ServerState;
import stubserver.StubServer;

/**
 * Pushes, the FCM token, network state, the logs the user sends (from the menu, after
 * a crash), the debug screens and the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndServicesTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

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
        drainStartedServices(activity);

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

    /** A friend looking at an album its owner removes them from is told so, by the album's name, and taken back to the album list. */
    @Test
    public void aFriendRemovedFromTheAlbumOnShowIsTakenToTheList() {
        ServerState.User friend = AlbumsTest.loggedIn(server);
        ServerState.User owner = server.state.newUser();
        ServerState.Album album = AlbumsTest.album(server, owner, "Ski week", 2);
        album.friends.add(friend);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        // The album's invite link opens it for a friend at once.
        CalendarTest.openLink(activity, "https://photobook.example/appinvite/" + album.shareToken);
        StartDriver.runUntil(() -> activity.getScreenManager().isShowingAlbum(album.token));

        Robolectric.setupService(LupaFirebaseMessagingService.class).onMessageReceived(push("message", "Omer removed you from Ski week",
                "lupa", "{\"action_name\":\"frienddelete\",\"event_token\":\"" + album.token + "\",\"master_name\":\"Omer\",\"event_name\":\"Ski week\"}"));
        // The message shows for a few seconds of the app's clock, which the wait for the list may outrun.
        StartDriver.runUntil(() -> StartDriver.visibleText(activity).contains("You were removed from the album Ski week\u200E"));
        StartDriver.runUntil(() -> "ALBUM_LIST".equals(activity.getScreenManager().getCurrentScreen()));
    }

    /** A friend on the album list, removed from a shared album: the push takes the album off the list. */
    @Test
    public void aFriendRemovedFromAnAlbumSeesItLeaveTheList() {
        ServerState.User friend = AlbumsTest.loggedIn(server);
        ServerState.Album album = AlbumsTest.album(server, server.state.newUser(), "Ski week", 0);
        album.friends.add(friend);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> AlbumsTest.listText(activity).contains("Ski week"));

        synchronized (server.state) {
            album.friends.remove(friend);
        }
        Robolectric.setupService(LupaFirebaseMessagingService.class).onMessageReceived(push("message", "Omer removed you from Ski week",
                "lupa", "{\"action_name\":\"frienddelete\",\"event_token\":\"" + album.token + "\",\"master_name\":\"Omer\",\"event_name\":\"Ski week\"}"));
        StartDriver.runUntil(() -> !AlbumsTest.listText(activity).contains("Ski week"));
    }

    /**
     * A friend removed from a shared album while the album list is still loading: the push's reload
     * shows the list without the album, and the first load's older answer, arriving after it, does not bring it back.
     */
    @Test
    public void aPushWhileTheListLoadsIsNotUndoneByTheOlderAnswer() {
        ServerState.User friend = AlbumsTest.loggedIn(server);
        ServerState.Album album = AlbumsTest.album(server, server.state.newUser(), "Ski week", 0);
        album.friends.add(friend);
        boolean[] late = {false, false};
        server.route("api.aspx?method=useralbums", r -> {
            if (late[0]) {
                return StubServer.Response.ok(List.of());
            }
            // The first load's answer, made before the friend was removed, comes after the push's reload.
            late[0] = true;
            while (!late[1]) {
                try {
                    server.state.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return StubServer.Response.ok(List.of(java.util.Map.of("event_token", album.token, "name", "Ski week", "event_type", "REGULAR")));
        });
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> late[0]);
        Robolectric.setupService(LupaFirebaseMessagingService.class).onMessageReceived(push("message", "Omer removed you from Ski week",
                "lupa", "{\"action_name\":\"frienddelete\",\"event_token\":\"" + album.token + "\",\"master_name\":\"Omer\",\"event_name\":\"Ski week\"}"));
        // The push's reload has answered (the list's loader is gone); then the older answer comes.
        StartDriver.runUntil(() -> !activity.findViewById(IdRes.blockingOverlay).isShown());
        synchronized (server.state) {
            late[1] = true;
            server.state.notifyAll();
        }
        long released = System.currentTimeMillis();
        StartDriver.runUntil(() -> System.currentTimeMillis() - released > 1000);
        assertFalse(AlbumsTest.listText(activity).contains("Ski week"));
    }

    /**
     * The legacy GCM services and the Localytics inbox run where the manifest registers them: a
     * GCM "lupa" push is shown; a token refresh starts the registration, which ends (no GCM here)
     * with no token; the inbox is empty.
     */
    @Test
    public void theLegacyPushComponentsRun() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        Bundle data = new Bundle();
        data.putString("lupa", "{\"deeplink\":\"photobook-example://app?showscreen=albums\"}");
        data.putString("message", "Your book is ready");
        Robolectric.setupService(LupaGcmListenerService.class).onMessageReceived("sender", data);
        assertEquals(1, notifications(activity).size());

        drainStartedServices(activity);
        Robolectric.setupService(LupaInstanceIDListenerService.class).onTokenRefresh();
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(LupaRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        List<Intent> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter("LUPA_GCM_REGISTRATION_COMPLETE"));
        Robolectric.buildIntentService(LupaRegistrationIntentService.class, registration).create().handleIntent();
        assertEquals(1, completed.size());
        assertEquals(null, completed.get(0).getStringExtra("EXTRA_TOKEN"));

        LocalyticsInboxListActivity inbox = Robolectric.buildActivity(LocalyticsInboxListActivity.class).setup().get();
        assertTrue(inbox.findViewById(R.id.localytics_inbox_list_no_messages).isShown());
    }

    /** A second rich push replaces the first: its tap opens the app with the second push's data. */
    @Test
    public void aSecondRichPushOpensTheAppWithItsOwnData() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        for (String message : new String[] {"Your book is ready", "Sale ends today"}) {
            Intent push = new Intent(activity, LocalyticsRichPushService.class).putExtra("message", message);
            Robolectric.buildService(LocalyticsRichPushService.class, push).create().startCommand(0, 1);
        }

        List<Notification> shown = notifications(activity);
        assertEquals(1, shown.size());
        Intent opened = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("Sale ends today", opened.getStringExtra("message"));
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
        MainActivity activity = StartDriver.startToFirstScreen(server);
        ServerState.User user = server.state.users.get(0);
        LupaFirebaseMessagingService service = Robolectric.setupService(LupaFirebaseMessagingService.class);

        service.onNewToken("fcm-token-1");
        // The stand-in stores the token before it answers; the app marks it delivered once the answer is back.
        StartDriver.runUntil(() -> "fcm-token-1".equals(user.fcmToken) && activity.getLupaApplication().getSettings().isDeviceTokenDelivered());
        long sent = server.getReceived().stream().filter(r -> "updatefcmtoken".equals(r.param("method"))).count();
        service.onNewToken("fcm-token-1");
        StartDriver.runUntil(() -> true);
        assertEquals(sent, server.getReceived().stream().filter(r -> "updatefcmtoken".equals(r.param("method"))).count());
    }

    /** Settings opens in the app's screen frame; a long press on the version in the menu sends the logs (the app's log file, zipped) to the server from there. */
    @Test
    public void theVersionLongPressSendsTheLogs() throws Exception {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.clickMenuItem(activity, activity.getString(StringIds2.menuSettings));
        StartDriver.runUntil(() -> "SETTINGS".equals(activity.getScreenManager().getCurrentScreen()));
        androidx.appcompat.widget.Toolbar toolbar = activity.getScreenManager().getCurrentFragment().getView().findViewById(IdRes.toolbar);
        assertEquals(activity.getString(StringIds2.menuSettings), String.valueOf(toolbar.getTitle()));
        longPressVersion(activity);
        StartDriver.runUntil(() -> !server.state.logs.isEmpty());
        assertFalse(server.state.logs.get(0).crash);
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(server.state.logs.get(0).zip));
        StringBuilder files = new StringBuilder();
        for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            files.append(entry.getName()).append('\n').append(new String(zip.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        // Up to the line the sending logged.
        assertTrue(files.toString(), files.toString().contains("log.txt") && files.toString().contains("Loggy: getLogsZip"));
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(StartDriver.visibleText(activity).toString(), isShown(ShadowDialog.getLatestDialog(), activity.getString(StringIds2.logSentTitle)));
    }

    /**
     * With the debug menu on, the long press opens the debug screens instead: the sale settings
     * screen, and the sale-settings switch that Next saves.
     */
    @Test
    public void theVersionLongPressOpensTheDebugScreensWhenEnabled() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        AppSettings settings = activity.getLupaApplication().getSettings();
        settings.debugMenuEnabled.setValue(true);
        longPressVersion(activity);
        assertEquals("DEBUG_SELECTOR", activity.getScreenManager().getCurrentScreen());
        assertTrue(server.state.logs.isEmpty());

        find(activity.getWindow().getDecorView(), "Sale settings").performClick();
        StartDriver.runUntil(() -> "DEBUG_SALE_SETTINGS".equals(activity.getScreenManager().getCurrentScreen()));
        activity.getScreenManager().goBack();
        StartDriver.runUntil(() -> "DEBUG_SELECTOR".equals(activity.getScreenManager().getCurrentScreen()));

        boolean before = settings.isDebugSaleSettingsEnabled();
        activity.findViewById(ViewIds.saleSettingsToggle).performClick();
        // Next shows once the toggle has rebuilt the app bar, and is enabled once the screen's actions
        // wake (500 ms of wall clock after it resumed, on a Timer thread, then the menu is rebuilt).
        AlbumsTest.clickText(activity, activity.getString(StringIds2.nextButtonText));
        StartDriver.runUntil(() -> !"DEBUG_SELECTOR".equals(activity.getScreenManager().getCurrentScreen()));
        assertEquals(!before, settings.isDebugSaleSettingsEnabled());
    }

    /** After a crash the next start asks, then sends the crash log to the crash address. */
    @Test
    public void aCrashIsReportedAtTheNextStart() {
        LupaApplication app = StartDriver.app(server);
        Loggy.ensureDirs();  // what the crash handler leaves behind
        Loggy.init(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("The app stopped last time", AccountTest.dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartDriver.runUntil(() -> !server.state.logs.isEmpty());
        assertTrue(server.state.logs.get(0).crash);
        StartDriver.runUntil(() -> !Loggy.wasCrashedFlag());  // forgotten once the server took it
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

    /** The tutorial (ScreenManager.showTutorial) pages through its five pages by their indicators. */
    @Test
    public void theTutorialPagesThroughItsSteps() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        activity.getScreenManager().showTutorial();
        StartDriver.runUntil(() -> "TUTORIAL".equals(activity.getScreenManager().getCurrentScreen()));
        RadioGroup indicator = activity.findViewById(LupaGroupResourceIds.tutorialPageIndicator);
        ViewPager2 pager = activity.findViewById(LupaGroupResourceIds.tutorialPager);
        assertEquals(5, indicator.getChildCount());
        assertTrue(((RadioButton) indicator.getChildAt(0)).isChecked());
        StartDriver.runUntil(() -> find(pager, activity.applyBoldMarkup(activity.getString(R.string.step_description_top)).toString()) != null);

        indicator.getChildAt(4).performClick();
        StartDriver.runUntil(() -> pager.getCurrentItem() == 4);
        StartDriver.runUntil(() -> find(pager, activity.applyBoldMarkup(activity.getString(R.string.fourth_step_description)).toString()) != null);
    }

    /** Forgets the services started so far (the upload service's). */
    private static void drainStartedServices(MainActivity activity) {
        while (shadowOf(activity.getApplication()).getNextStartedService() != null) {
            // next
        }
    }

    /** A declined crash report sends nothing, forgets the crash and goes on to the first screen. */
    @Test
    public void aDeclinedCrashReportSendsNothing() {
        LupaApplication app = StartDriver.app(server);
        Loggy.ensureDirs();
        Loggy.init(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartDriver.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartDriver.runUntil(() -> !activity.getScreenManager().isSplash());
        assertTrue(server.state.logs.isEmpty());
        assertFalse(Loggy.wasCrashedFlag());
    }

    private static void longPressVersion(MainActivity activity) {
        activity.toggleDrawer();
        // The manifest's versionName.
        String version = activity.getString(StringIds2.menuVersion, "\u200e1.0");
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
