package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-ins for Google's and Facebook's sign-in screens, which can't be had: each takes the
 * sign-in intent the app started for a result and hands the app's launcher the result the real
 * screen gives when the user signs in. The id or access token they hand out is the account's e-mail
 * address, which is how the stand-in server (AccountHandler.signUpExternal) tells identities apart.
 */
public final class SignInStandIns {

    /** First and last name of each identity, by token, which the real server learns from Google's ID token or Facebook's profile. */
    static final java.util.Map<String, String[]> NAMES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Google's sign-in (play-services-auth's SignInHubActivity) returns the signed-in account. */
    public static void answerGoogleSignIn(Activity activity, String email) {
        ShadowActivity.IntentForResult started = next(activity);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("google-" + email, email, email, "Google User", "Google", "User",
                null, System.currentTimeMillis() / 1000 + 3600, "stand-in", Collections.<Scope>emptySet());
        NAMES.put(email, new String[] {account.getGivenName(), account.getFamilyName()});
        // As the real screen does, it keeps the account as the device's signed-in one (what
        // GoogleSignIn.getLastSignedInAccount answers, and signOut forgets), with the app's options.
        SignInConfiguration config = started.intent.getBundleExtra("config").getParcelable("config");
        zbn.zbc(activity).zbe(config.zba(), account);
        Intent data = new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** Facebook's login screen returns the access token of the account, whose profile names it "Facebook User". */
    public static void answerFacebookLogin(Activity activity, String email) {
        ShadowActivity.IntentForResult started = next(activity);
        if (!LoginManager.ACTION_LOGIN.equals(started.intent.getAction())) {
            throw new AssertionError("not Facebook's login: " + started.intent);
        }
        NAMES.put(email, new String[] {"Facebook", "User"});
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, email));
    }

    /**
     * A browser on the device (AppAuth opens Google's sign-in page in one; without it the app says
     * no browser was found).
     */
    public static void installBrowser(android.content.Context context) {
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(context.getPackageManager());
        android.content.pm.PackageInfo browser = new android.content.pm.PackageInfo();
        browser.packageName = "com.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0102")};
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        packages.installPackage(browser);
        android.content.ComponentName page = new android.content.ComponentName(browser.packageName, browser.packageName + ".Browser");
        packages.addActivityIfNotPresent(page);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(page, filter);
    }

    /**
     * Google's sign-in page in the browser: AppAuth's own AuthorizationManagementActivity takes the
     * app's authorization request and opens the page; the user signs in there as this account and
     * allows these scopes (GoogleSignInHandler.signIn); the page redirects back (openRedirect), and
     * the management activity sends the app its completion intent. A null email is the user closing
     * the page instead: the management activity sends the app its cancel intent. The app is paused
     * while the browser is in front.
     */
    public static void answerGoogleAuthorization(org.robolectric.android.controller.ActivityController<? extends Activity> app,
                                                 String email, java.util.Collection<String> allowedScopes) {
        org.robolectric.android.controller.ActivityController<net.openid.appauth.AuthorizationManagementActivity> management = openPage(app);
        Intent page = shadowOf(management.get()).getNextStartedActivity();
        if (email != null) {
            openRedirect(management, GoogleSignInHandler.signIn(page.getData().toString(), email, allowedScopes));
        }
        backToApp(app, management);
    }

    /**
     * Instagram's sign-in page in the browser, which AppAuth's management activity opens: the user
     * signs in there as this account (InstagramHandler.signIn), and Instagram's redirect to the app's
     * redirect address comes back to the app (openRedirect) with the management activity's completion intent.
     */
    public static void answerInstagramAuthorization(org.robolectric.android.controller.ActivityController<? extends Activity> app, String username) {
        org.robolectric.android.controller.ActivityController<net.openid.appauth.AuthorizationManagementActivity> management = openPage(app);
        Intent page = shadowOf(management.get()).getNextStartedActivity();
        openRedirect(management, InstagramHandler.signIn(page.getData().toString(), username));
        backToApp(app, management);
    }

    /**
     * The browser opens the page's redirect as a link: the package manager gives it to the app's
     * activity that takes it (AppAuth's redirect receiver, as the manifest declares it), which hands
     * it to the management activity.
     */
    private static void openRedirect(org.robolectric.android.controller.ActivityController<net.openid.appauth.AuthorizationManagementActivity> management,
                                     String redirect) {
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage(management.get().getPackageName());
        android.content.pm.ResolveInfo receiver = management.get().getPackageManager()
                .resolveActivity(link, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        if (receiver == null) {
            throw new AssertionError("no activity of the app opens " + redirect);
        }
        Activity opened;
        try {
            opened = org.robolectric.Robolectric.buildActivity(Class.forName(receiver.activityInfo.name).asSubclass(Activity.class),
                    link.setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        management.newIntent(shadowOf(opened).getNextStartedActivity());
    }

    /** The management activity back in front sends the app its result, and the app comes back. */
    private static void backToApp(org.robolectric.android.controller.ActivityController<? extends Activity> app,
                                  org.robolectric.android.controller.ActivityController<net.openid.appauth.AuthorizationManagementActivity> management) {
        Activity activity = app.get();
        management.pause().resume();
        Intent completion = shadowOf(management.get()).getNextStartedActivity();
        if (completion == null) {
            completion = shadowOf(activity).getNextStartedActivity();
        }
        if (completion == null) {
            completion = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        app.newIntent(completion);
        app.resume();
    }

    /** AppAuth's management activity, which the app started for its sign-in, opening the page; the app is paused. */
    private static org.robolectric.android.controller.ActivityController<net.openid.appauth.AuthorizationManagementActivity> openPage(
            org.robolectric.android.controller.ActivityController<? extends Activity> app) {
        Intent started = shadowOf(app.get()).getNextStartedActivity();
        if (started == null || started.getComponent() == null
                || !net.openid.appauth.AuthorizationManagementActivity.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("the app started no sign-in page: " + started);
        }
        app.pause();
        return org.robolectric.Robolectric.buildActivity(net.openid.appauth.AuthorizationManagementActivity.class, started).setup();
    }

    private static ShadowActivity.IntentForResult next(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("the app started no sign-in");
        }
        return started;
    }

    private SignInStandIns() {
    }
}
