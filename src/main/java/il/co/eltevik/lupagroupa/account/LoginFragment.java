/*
 * A login screen offering email and password, Google and Facebook sign-in, continuing without an
 * account, and password reset. The email and password button, the Done key and the Google and
 * Facebook buttons go through beginLogin, which stores loginType, shows a loader and restarts the
 * protocol's fetch cycle. The login itself runs later in onStopState, the
 * LupaGroupaProtocol.StopListener callback this fragment registers in onViewCreated and removes in
 * onDestroyView. onStopState dispatches on loginType and then resets it to None. The redirect
 * stored in the arguments under "ARG_LOGIN_REDIRECT" is handed to whichever path completes or
 * skips the login.
 */
package il.co.eltevik.lupagroupa.account;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.textfield.TextInputEditText;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LayoutIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.UserResponse;
import il.co.eltevik.util.TextUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logger.LogSendFragment;

import reactive.Single;

import app.settings.AppSettings;

import textfilter.NewlineStripFilter;

public class LoginFragment extends BaseFragment implements
        LupaGroupaProtocol.StopListener
{

    /**
     * None means no login is pending; all() builds a new array in declaration order.
     */
    public enum LoginType {
        None, Lupa, Google, Facebook;
        public static LoginType[] all() {
            return new LoginType[]{
                    None,
                    Lupa,
                    Google,
                    Facebook
            };
        }
    }

    private static final String TAG = "LoginFragment";

    private static final String SAVE_LOGIN_TYPE = "SAVE_LOGIN_TYPE";

    /**
     * The pending login choice: set by beginLogin, consumed and reset by onStopState, and saved
     * across recreation.
     */
    public LoginType loginType = LoginType.None;

    /**
     * Kept as a field so onDestroyView can detach its listener, which captures this fragment.
     */
    public TextUtil.LinkSpan linkClickHandler;

    /**
     * The in-flight email and password request; nulled by cancelLoginRequest and by the request's
     * doFinally.
     */
    public Disposable loginSubscription;

    /* Callback manager allows you to capture all events received by FacebookSdk to apps */
    public CallbackManager callbackManager;

    public LoginFragment() {
        // Starts with no redirect, which setRedirect replaces; the redirect reads assume arguments.
        setRedirect(null);
    }

    @Override
    public void onViewReady() {

        setToolbarTitle(getString(StringIds2.LOGIN_HEADER));


    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores a pending login choice after recreation, so onStopState still knows which
            // flow to run.
            loginType = (LoginType)savedInstanceState.getSerializable(SAVE_LOGIN_TYPE);
        }

        // A new manager on each creation; loginWithFacebook passes it to both registerCallback and
        // logIn.
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflateContentView(inflater,LayoutIds.LOGIN,container,savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Mirrors addStopListener in onViewCreated, so the stop callback is registered only while
        // a view exists.
        getApp().getProtocol().removeStopListener(this);
        if (this.linkClickHandler != null) {
            this.linkClickHandler.setListener(null);
            this.linkClickHandler = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().getAnalytics().trackScreen("Login");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the pending login type that onCreate reads back.
        outState.putSerializable(SAVE_LOGIN_TYPE,loginType);
    }

    @Override
    public void onStop() {
        // Disposes the password request when the screen stops; its doFinally then runs and calls
        // startUpload.
        cancelLoginRequest();
        super.onStop();
    }

    @Override
    public boolean isBackNavigationEnabled() {
        return false;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View sendLog = view.findViewById(LupaGroupResourceIds.LOG_SEND_ID);
        if (sendLog != null) {
            // Returning true consumes the long press, so the hidden view sends logs without
            // triggering a normal click.
            sendLog.setOnLongClickListener(v -> {
                LogSendFragment.sendLogWithNoInitialUi(LoginFragment.this.getMainActivity());
                return true;
            });
        }

        final TextInputEditText loginEdit = (TextInputEditText)view.findViewById(LupaGroupResourceIds.LOGIN_LOGIN);
        // Each field gets its own NewlineStripFilter instance.
        final NewlineStripFilter newlineStripFilter = new NewlineStripFilter();
        loginEdit.setFilters(new InputFilter[]{ newlineStripFilter } );

        final TextInputEditText passwordEdit = (TextInputEditText)view.findViewById(LupaGroupResourceIds.LOGIN_PASSWORD);
        final NewlineStripFilter passwordStripFilter = new NewlineStripFilter();
        passwordEdit.setFilters(new InputFilter[]{ passwordStripFilter });

        final View loginBtn = view.findViewById(LupaGroupResourceIds.LOGIN_BTN);
        loginBtn.setOnClickListener(v -> validateAndLogin());
        {
            // The Done key runs the same validation as the button; returning false leaves the
            // event unconsumed, so the editor's default Done handling still runs.
            passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
                switch (actionId) {
                    default: break;
                    case EditorInfo.IME_ACTION_DONE: {
                        validateAndLogin();
                    } break;
                }
                return false;
            });
        }

        final int hotspotColor = getThemeColor(ColorIds.HOTSPOT);
        this.linkClickHandler = new TextUtil.LinkSpan(true, hotspotColor);
        // Skips login and passes the stored redirect, possibly null, to the screen manager.
        this.linkClickHandler.setListener(v -> {
            // The arguments hold the redirect (set by the constructor, replaced by setRedirect).
            LoginRedirect loginRedirect = (LoginRedirect)getArguments()
                    .getSerializable("ARG_LOGIN_REDIRECT");
            getScreenManager().continueWithoutLogin(loginRedirect);
        });
        final SpannableString text = TextUtil.createLinkText(getString(StringIds2.LOGIN_WITHOUT_USERNAME_TEXT), linkClickHandler);
        final TextView textView = (TextView)view.findViewById(LupaGroupResourceIds.TALK_ABOUT_US);
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(getThemeColor(android.R.color.transparent));

        final TextView forgotPasswordBtn = (TextView) view.findViewById(LupaGroupResourceIds.LOGIN_PASSWORD_FORGOT);
        // OR-ing in the underline flag keeps the view's existing paint flags.
        forgotPasswordBtn.setPaintFlags(forgotPasswordBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                LoginFragment.this.sendPasswordReset();
            }
        });

        final View googleBtn = view.findViewById(LupaGroupResourceIds.LOGIN_BUTTON_GOOGLE);
        // Google skips the field checks and goes straight to the deferred login.
        googleBtn.setOnClickListener(v -> beginLogin(LoginType.Google));

        final View facebookBtn = view.findViewById(LupaGroupResourceIds.LOGIN_BUTTON_FACEBOOK);
        // INVISIBLE rather than GONE keeps the button's layout space when Facebook login is
        // disabled.
        facebookBtn.setVisibility(getApp().getSettings().loginFacebook.resolveEnabled() ? View.VISIBLE : View.INVISIBLE);
        facebookBtn.setOnClickListener(v -> beginLogin(LoginType.Facebook));

        // From here on, onStopState can run the login that beginLogin deferred.
        getApp().getProtocol().addStopListener(this);
    }

    @Override
    public void onStopState() {

        Loggy.debug(TAG, "do login type" + this.loginType);
        // Hides the loader that beginLogin showed before dispatching.
        hideLoader2();
        switch (this.loginType) {
            case Lupa: // password neccesary
                // Reads the fields again at this point, so edits made after validation are what
                // gets sent.
                loginWithLupa();
                break;
            case Google: {

                LoginRedirect loginRedirect = (LoginRedirect)getArguments()
                        .getSerializable("ARG_LOGIN_REDIRECT");
                getMainActivity().startSignIn(loginRedirect);
                break;
            }
            case Facebook:
                loginWithFacebook();
                break;
            // Both an unexpected value and None only log; no login starts.
            default:
            case None: {
                Loggy.error(TAG,"unknown login type" + this.loginType);
                break;
            }
        }
        // Resets the choice so a later stop callback without a new button press only logs an
        // error.
        this.loginType = LoginType.None;
    }


    /**
     * Stores the choice before restarting the cycle, so onStopState can find it.
     */
    public final void beginLogin(final LoginType loginType) {
        this.loginType = loginType;
        showLoader2();
        getApp().getProtocol().restartFetchCycle(); // the login itself runs once the server stops
    }



    public final void sendPasswordReset() {

        View v = getView();
        // The trimmed login text, possibly empty, is passed on to prefill the reset screen.
        String login = ((EditText)v.findViewById(LupaGroupResourceIds.LOGIN_LOGIN))
                .getText().toString().trim();
        getScreenManager().openPasswordReset(login);
    }

    public final void cancelLoginRequest() {
        if (loginSubscription != null) {
            loginSubscription.dispose();
            loginSubscription = null;
        }
    }

    public final void loginWithLupa() {

        View contentView = getView();

        String login = ((EditText)contentView.findViewById(LupaGroupResourceIds.LOGIN_LOGIN))
                .getText().toString().trim();
        // Trimmed the same way as in validateAndLogin, so the checked and sent values match.
        String password = ((EditText)contentView.findViewById(LupaGroupResourceIds.LOGIN_PASSWORD))
                .getText().toString().trim();

        String accessToken = null;
        AppSettings options = getApp().getSettings();
        // Anonymous users send their current token with the credentials; everyone else sends null.
        if (options.isAnonymousUser()) {
            // signed as anonymous
            accessToken = options.getToken();
        }

        loginSubscription = wrapRequest(true,
                ErrorUIType.UI,
                RequestType.GET_DATA,
                getApp().getProtocol().fetchFlowItem(login, password, accessToken,
                        getApp().getSettings().profileFlow.read()),
                serverResponse -> {

                    // Error details are shown through the generic UI report and end handling here.
                    if (serverResponse.getErrorDetails() != null) {
                        reportError(ErrorUIType.UI, RequestType.GET_DATA, null, serverResponse.getErrorDetails(), null);
                        return Single.empty();
                    }

                    // Other server errors are logged first and then mapped by exact message below;
                    // a null or unknown message falls through to the wrong-credentials dialog.
                    reportError(ErrorUIType.LOG, RequestType.GET_DATA, serverResponse, null, null);

                    if (TextUtils.equals(serverResponse.getErrorMessage(),
                            "ERROR_USER_NOT_ACTIVATE")) {
                        showDialogWithTitle(getString(StringIds2.LOGIN_USER_NOT_ACTIVATED_TITLE),
                                getString(StringIds2.LOGIN_USER_NOT_ACTIVATED),
                                getString(StringIds2.LOGIN_USER_NOT_ACTIVATED_BUTTON));
                    } else if (TextUtils.equals(serverResponse.getErrorMessage(),
                            "ERROR_USER_ACCOUNT_REMOVED")) {
                        showErrorMessage(StringIds2.LOGIN_WRONG_CREDENTIALS_ACCOUNT_REMOVED);
                    } else {
                        showErrorMessage(StringIds2.LOGIN_WRONG_CREDENTIALS);
                    }

                    return Single.empty();
                },
                e -> {
                    // Only a ServerError with status 403 gets the registration dialog; for
                    // example, a ServerError with status 500 or any other throwable falls through
                    // to the generic UI report.
                    if (e instanceof LupaGroupaProtocol.ServerError) {
                        LupaGroupaProtocol.ServerError error =
                                (LupaGroupaProtocol.ServerError)e;
                        switch (error.getStatusCode()) {
                            case 403: {

                                Loggy.debug(TAG,"loginRequest: got HTTP 403");

                                showErrorDialog(StringIds2.LOGIN_REGISTRATION_ERROR,StringIds2.LOGIN_REGISTRATION_ERROR_MSG);
                                return Single.empty();
                            }
                        }
                    }
                    reportError(ErrorUIType.UI, RequestType.GET_DATA, null, null, e);
                    return Single.empty();
                })
                .doOnSuccess(profileResponse -> {

                    // On success the profile feeds analytics, and then onLoginSuccess with its
                    // token and the stored redirect.
                    UserResponse.UserProfile profile = profileResponse.getPayload();

                    String masterId = profile.getMasterId();
                    String userFirstName = profile.getUserFirstName();
                    String userLastName = profile.getUserLastName();
                    String userEmail = profile.getEmail();
                    boolean newsletter = profile.isNewsletter();

                    getApp().getAnalytics().trackAccountLogin(masterId,
                            userEmail,
                            userFirstName,
                            userLastName,
                            newsletter,
                            profile.getRegistrationDate(),
                            AccountType.LUPA);
                    LoginRedirect loginRedirect = (LoginRedirect)getArguments()
                            .getSerializable("ARG_LOGIN_REDIRECT");
                    getMainActivity().onLoginSuccess(profile.getToken(),
                            masterId,
                            userFirstName,
                            userLastName,
                            userEmail,
                            AccountType.LUPA,
                            loginRedirect);
                })
                .doFinally(() -> {

                    // Runs after success, error or disposal, so the field is cleared and
                    // startUpload is called in every case.
                    loginSubscription = null;
                    getApp().getProtocol().startUpload();
                })
                .subscribe();
    }

    public final void loginWithFacebook() {
        // Callback registration
        LoginManager loginManager = LoginManager.getInstance();
        // Registers a new callback on the shared callbackManager on each call, before logIn
        // starts.
        loginManager.registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {

                // The Facebook access token string is handed to startExternalLogin as the id
                // token, tagged FACEBOOK.
                String idToken = loginResult.getAccessToken().getToken();

                LoginRedirect loginRedirect = (LoginRedirect)getArguments()
                        .getSerializable("ARG_LOGIN_REDIRECT");
                getMainActivity().startExternalLogin(AccountType.FACEBOOK,idToken, loginRedirect);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Loggy.errorThrowable(TAG,"Facebook login button onError", error);

                // Only errors whose message starts with "net::" go to network error handling;
                // others are just logged.
                if (error.getMessage() != null && error.getMessage().startsWith("net::")) {
                    onFacebookNetworkError(LoginFragment.this);
                }
            }
        });

        // Asks Facebook only for the email permission.
        List<String> permissionList= new ArrayList<>();
        permissionList.add("email");

        loginManager.logIn(this, this.callbackManager, permissionList);
    }

    private static void onFacebookNetworkError(final LoginFragment me) {
        me.handleNetworkError();
    }

    public final void validateAndLogin() {

        final View contentView = getView();
        // Resets both error views' backgrounds before the checks run.
        contentView.findViewById(LupaGroupResourceIds.LOGIN_LOGIN_ERROR)
                .setBackgroundResource(DrawableIds.abc_popup_background_mtrl_mult);
        contentView.findViewById(LupaGroupResourceIds.LOGIN_PASSWORD_ERROR)
                .setBackgroundResource(DrawableIds.abc_popup_background_mtrl_mult);

        final String login = ((EditText)contentView.findViewById(LupaGroupResourceIds.LOGIN_LOGIN))
                .getText().toString().trim();
        if (login.isEmpty()) {
            Loggy.error(TAG, "login empty");
            showErrorMessage(StringIds2.LOGIN_USERNAME_EMPTY);
            return;
        }

        Pattern p = Patterns.EMAIL_ADDRESS;
        Matcher m = p.matcher(login);
        if (!m.matches()) {
            Loggy.error(TAG, "login not valid email");
            showErrorMessage(StringIds2.COMMON_ERROR_INVALID_EMAIL);
            return;
        }

        final String password = ((TextInputEditText)contentView.findViewById(LupaGroupResourceIds.LOGIN_PASSWORD))
                .getText().toString().trim();
        if (password.isEmpty()) {
            Loggy.error(TAG, "password empty");
            showErrorMessage(StringIds2.LOGIN_PASSWORD_EMPTY);
            return;
        }

        beginLogin(LoginType.Lupa);

    }

    /**
     * Replaces the whole arguments Bundle with one holding only the redirect; the constructor's
     * call makes sure the later getArguments() reads have a Bundle.
     */
    public void setRedirect(LoginRedirect loginRedirect) {
        Bundle args = new Bundle();
        args.putSerializable("ARG_LOGIN_REDIRECT",loginRedirect);
        setArguments(args);
    }

    public final void showErrorMessage(int errorId) {
        // Passing 0 as the message id gives a title-only dialog.
        showErrorDialog(errorId,0);
    }

    public final void showErrorDialog(int titleId, int messageId) {

        // Any messageId of 0 or below yields a null message.
        showDialogWithTitle(getString(titleId),
                messageId > 0 ? getString(messageId) : null,
                getString(StringIds2.OK));
    }


}
