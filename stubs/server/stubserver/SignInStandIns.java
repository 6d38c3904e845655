package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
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

    /** Google's sign-in (play-services-auth's SignInHubActivity) returns the signed-in account. */
    public static void answerGoogleSignIn(Activity activity, String email) {
        ShadowActivity.IntentForResult started = next(activity);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("google-" + email, email, email, "Google User", "Google", "User",
                null, System.currentTimeMillis() / 1000 + 3600, "stand-in", Collections.<Scope>emptySet());
        Intent data = new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** Facebook's login screen returns the access token. */
    public static void answerFacebookLogin(Activity activity, String email) {
        ShadowActivity.IntentForResult started = next(activity);
        if (!LoginManager.ACTION_LOGIN.equals(started.intent.getAction())) {
            throw new AssertionError("not Facebook's login: " + started.intent);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, email));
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
