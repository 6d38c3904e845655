package il.co.eltevik.lupagroupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.appsflyer.AppsFlyerLib;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.tutorial.TutorialHostFragment;
import stubserver.ServerState;
import stubserver.StubServer;

/** The analytics fan-out to the SDK stand-ins, the network state worker, the tutorial dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final StubServer server = rule.server;

    private static List<String> firebase() {
        return FirebaseAnalytics.getInstance(null).calls;
    }

    private static List<String> crashlytics() {
        return FirebaseCrashlytics.getInstance().calls;
    }

    private static List<String> appsFlyer() {
        return AppsFlyerLib.getInstance().calls;
    }

    private static List<String> cleverTap() {
        return CleverTapAPI.getDefaultInstance(null).calls;
    }

    /** The SDKs are one instance a process: forget what earlier tests handed them. */
    private static void forgetCalls() {
        firebase().clear();
        crashlytics().clear();
        appsFlyer().clear();
        cleverTap().clear();
    }

    private static MainActivity logIn(StubServer server) {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        AccountTest.openLogin(activity);
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_LOGIN, "dana@example.com");
        AccountTest.type(activity, LupaGroupResourceIds.LOGIN_PASSWORD, "secret12");
        AccountTest.click(activity, LupaGroupResourceIds.LOGIN_BTN);
        StartDriver.runUntil(() -> !"LOGIN".equals(AccountTest.screen(activity)));
        return activity;
    }

    /** With analytics on, a login from the menu reaches Firebase, Crashlytics, AppsFlyer and CleverTap. */
    @Test
    public void aLoginReachesEveryAnalyticsService() {
        AccountTest.member(server, "dana@example.com", "secret12");
        StartDriver.app(server).getSettings().analyticsFirebaseEnabled.setValue(true);
        forgetCalls();
        logIn(server);

        assertTrue(firebase().toString(), firebase().contains("logEvent login {Newsletter=No, first_name=Dana, last_name=Levi, method=Lupa}"));
        assertTrue(firebase().toString(), firebase().contains("setUserId dana@example.com"));
        assertTrue(crashlytics().toString(), crashlytics().contains("setUserId dana@example.com"));
        assertTrue(crashlytics().toString(), crashlytics().contains("log email: dana@example.com"));
        assertTrue(appsFlyer().toString(), appsFlyer().contains("logEvent Login {Email=dana@example.com, Method Name=Lupa, Newsletter=NO}"));
        assertTrue(cleverTap().toString(), cleverTap().contains("pushEvent user_login {method=Lupa, newsletter=no}"));
    }

    /** With analytics off (the default) Firebase and Crashlytics hear nothing; AppsFlyer and CleverTap still do. */
    @Test
    public void analyticsOffLeavesFirebaseAndCrashlyticsOut() {
        forgetCalls();
        MainActivity activity = StartDriver.startToFirstScreen(server);
        AccountTest.openLogin(activity);

        assertTrue(appsFlyer().toString(), appsFlyer().contains("logEvent Screen Login {}"));
        assertTrue(cleverTap().toString(), cleverTap().contains("recordScreen Screen Login"));
        assertEquals(List.of("setAnalyticsCollectionEnabled false"), firebase());
        assertEquals(List.of(), crashlytics());
    }

    /**
     * The basket count fails while the network is down. No connectivity broadcast comes (Android 7
     * and later): the network state worker waits for a network, then has the app ask again.
     */
    @Test
    public void theNetworkStateWorkerReloadsWhatFailedOnceTheNetworkIsBack() {
        ServerState.User user = server.state.newUser();
        user.anonymous = false;
        user.email = "dana@example.com";
        user.basketBooks = 3;
        String token = server.state.issueToken(user);
        LupaApplication app = StartDriver.app(server);
        freshWorkManager(app);
        app.getSettings().saveAccountInfo(token, user.masterId, user.email, "Dana", "Levi", false, AccountType.LUPA);
        app.getProtocol().setToken(token);
        MainActivity activity = StartDriver.startToFirstScreen(server);
        StartDriver.runUntil(() -> activity.getBasketCount() == 3);
        user.basketBooks = 4;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, false));
        app.getSettings().serverUriMain.setValue("http://127.0.0.1:9/");
        app.configureServers();
        activity.startBasketIfNeeded();
        StartDriver.runUntil(() -> !app.listeners.isEmpty());
        app.getSettings().serverUriMain.setValue(server.getBaseUri());
        app.configureServers();
        StartDriver.runUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertEquals(3, activity.getBasketCount());

        // The system tells the network callbacks that a network is there.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), validated);
        }
        StartDriver.runUntil(() -> activity.getBasketCount() == 4);
        assertTrue(app.listeners.isEmpty());
    }

    /** WorkManager and its network tracker on this test's application (both are one a process). */
    private static void freshWorkManager(LupaApplication app) {
        // A device names the main process after the package; Robolectric leaves the name out, and
        // WorkManager runs work only in the main process.
        app.getApplicationInfo().processName = app.getPackageName();
        androidx.work.Configuration configuration = app.getWorkManagerConfiguration();
        androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor executor =
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(configuration.getTaskExecutor());
        Trackers.setInstance(null);
        Trackers.getInstance(app, executor);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, executor));
    }

    @After
    public void forgetWorkManager() {
        WorkManagerImpl.setDelegate(null);
        Trackers.setInstance(null);
    }

    /** The tutorial dialog of a layflat book pages through its three pages and closes from its button. */
    @Test
    public void theTutorialDialogPagesAndCloses() {
        MainActivity activity = StartDriver.startToFirstScreen(server);
        TutorialHostFragment tutorial = new TutorialHostFragment();
        tutorial.putArgs(true, false);
        tutorial.show(activity.getSupportFragmentManager(), null);
        StartDriver.runUntil(() -> tutorial.isResumed());
        RadioGroup indicator = tutorial.getView().findViewById(LupaGroupResourceIds.tutorialPageIndicator);
        ViewPager2 pager = tutorial.getView().findViewById(LupaGroupResourceIds.tutorialPager);
        assertEquals(3, indicator.getChildCount());

        indicator.getChildAt(2).performClick();
        StartDriver.runUntil(() -> pager.getCurrentItem() == 2);
        assertTrue(((RadioButton) indicator.getChildAt(2)).isChecked());
        StartDriver.runUntil(() -> StartDriver.findShown(pager, activity.applyBoldMarkup(activity.getString(R.string.fourth_step_description)).toString()) != null);

        StartDriver.tap(tutorial.getView().findViewById(LupaGroupResourceIds.tutorialCloseButton));
        StartDriver.runUntil(() -> !tutorial.isAdded());
    }
}
