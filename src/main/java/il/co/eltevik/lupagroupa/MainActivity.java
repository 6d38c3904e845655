/*
 * Hosts the app's drawer menu, its screen manager and the account flows, and sits between the
 * server protocol and the UI. Each protocol request is wrapped by requestWithLoader and kept in
 * its own Disposable field while it runs; the matching cancel method disposes it, and onPause
 * calls all of them. Default failure handling goes through showGeneralDataError, which picks a
 * custom error screen, a snackbar or a log line. Upload, push and login callbacks from the
 * protocol arrive here and are passed on to listener lists, which onCreate creates before it
 * registers this activity with the protocol.
 */
package il.co.eltevik.lupagroupa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.facebook.applinks.AppLinkData;
import com.google.firebase.messaging.FirebaseMessaging;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnSuccessListener;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.functions.Function;

import app.calendar2.CalendarStorage;
import app.net.response.ProtocolResponse;
import app.settings.AppSettings;
import app.settings.LowMemoryListener;
import cachestore.CacheStore;
import debug.BundleLogger;
import imagecache2.ImageCache;
import instagram.InstagramAppAuth;
import io.reactivex.rxjava3.disposables.Disposable;
import logger.LogSendFragment;
import share.EmailIntentBuilder;

import il.co.eltevik.app_auth.AppAuth;
import il.co.eltevik.lupagroupa.account.AccountType;
import il.co.eltevik.lupagroupa.account.LoginRedirect;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.editor.PageEditCache;
import il.co.eltevik.lupagroupa.editor.PageLayoutConstructor;
import il.co.eltevik.protocol.common.ProtocolErrorCustomMessage;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.AltPluralFormatter;
import il.co.eltevik.protocol.groupa.CountersResponse;
import il.co.eltevik.protocol.groupa.DefaultPluralFormatter;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.protocol.groupa.EventInfoResponse2;
import il.co.eltevik.protocol.groupa.FriendGroupsResponse;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.PluralFormatter;
import il.co.eltevik.protocol.groupa.UserResponse;
import il.co.eltevik.text.TextFormat;
import il.co.eltevik.util.TextUtil;
import il.co.eltevik.view.BlockClickFrameLayout;
import il.co.eltevik.view.IndeterminateProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

public class MainActivity extends AppCompatActivity implements MenuFragment.ItemClickListener, LupaGroupaProtocol.UploadListener, LupaGroupaProtocol.LoginListener, LupaGroupaProtocol.PushListener {
    private static final String TAG = "MainActivity";
    /**
     * The same character both opens and closes a bold range in text passed to applyBoldMarkup.
     */
    public static final Character boldMarker = TextFormat.BOLD_MARKER;
    /**
     * Registered while the field is initialised because AndroidX requires result launchers to be
     * registered before the activity is started; onDestroy unregisters it. Only a RESULT_OK result
     * reaches handleSignInResult, so a sign-in that ends with any other result code leaves
     * pendingRedirect as it was.
     */
    public final ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                        handleSignInTask(MainActivity.this, task);
                    }
                }
            });
    /**
     * Created lazily by getDeepLink; go through that getter so the instance exists.
     */
    public LupaDeepLink deepLink;
    /**
     * The menu fragment, drawer, menu view and click-block layout are looked up in onCreate, so
     * the drawer and click methods below assume onCreate has run.
     */
    public MenuFragment menuFragment;
    public DrawerLayout drawerLayout;
    public ScreenManager screenManager;
    public View menuView;
    public BlockClickFrameLayout blockClickLayout;
    /**
     * Book count from the last basket response. getTotalCount adds pendingBasketCount, and
     * setBasketCount zeroes that pending part.
     */
    public int basketCount;
    public int pendingBasketCount;
    public int cartItemCount;
    /**
     * Created in onCreate. The protocol callbacks walk these lists in registration order, and each
     * add method has a matching remove method.
     */
    public ArrayList<UploadImageListener> uploadImageListeners;
    public ArrayList<RefreshListener> refreshListeners;
    public ArrayList<UploadQueueListener> uploadQueueListeners;

    /**
     * One Disposable per kind of request. It is non-null while that request runs, and it goes back
     * to null either through the request's doFinally or through its cancel method, which disposes
     * it first.
     */
    public Disposable basketRequest;
    public Disposable uploadRequest;
    public Disposable externalLoginRequest;
    public Disposable logoutRequest;
    public Disposable deviceTokenRequest;
    public Disposable friendListRequest;
    public Disposable friendRequest;
    /**
     * Reused by showCustomDialog; dismissCustomDialog clears it, so the next dialog gets a new
     * builder.
     */
    public ConfirmDialogBuilder customDialog = null;
    public Disposable declineRequest;
    public Disposable albumAccessRequest;
    public PageLayoutConstructor pageEditor;
    public PageLayoutConstructor secondaryPageEditor;
    public Disposable albumRequest;
    public Disposable productsRequest;
    public PageEditCache pageEditCache;
    /**
     * Built in onCreate to request an email and an ID token; startSignIn launches its intent
     * through signInLauncher.
     */
    public GoogleSignInClient signInClient;
    /**
     * Where to go after Google sign-in. onSaveInstanceState saves it under
     * SAVE_GOOGLE_LOGIN_REDIRECT and onCreate reads it back, so it survives the activity being
     * recreated while the sign-in UI is open.
     */
    public LoginRedirect pendingRedirect;
    /**
     * signOutGoogle sets this when no Google account is known yet. The next successful sign-in
     * result is then signed out instead of logged in, and the flag is cleared.
     */
    public boolean forceLogout;
    /**
     * While true, dispatchTouchEvent leaves the keyboard open on touches outside the focused
     * field.
     */
    public boolean touchSuspended = false;
    public AppAuth appAuth;
    /**
     * At most one listener is registered with the application at a time: registerPendingCallback
     * replaces it and onDestroy removes it.
     */
    public LowMemoryListener pendingCallback;
    public InstagramAppAuth secondaryAuth;
    /**
     * Set in onCreate from the language: AltPluralFormatter for Hebrew and DefaultPluralFormatter
     * otherwise.
     */
    public PluralFormatter productApi;
    public Disposable haggadahRequest;
    public Disposable bookExistsRequest;
    /**
     * Calendar set-up state. onCreate makes it and restores it from the bundle, and
     * onSaveInstanceState writes it back.
     */
    public CalendarStorage uploadQueue;

    public InstagramAppAuth getSecondaryAuth() {
        return secondaryAuth;
    }

    public CalendarStorage getUploadQueue() {
        return uploadQueue;
    }

    /**
     * Disposing stops a running chain before its doOnSuccess can fire, and nulling the field marks
     * that nothing is running. With nothing running the call does nothing; the other cancel
     * methods follow the same pattern.
     */
    public final void cancelBasketRequest() {
        if (basketRequest != null) {
            basketRequest.dispose();
            basketRequest = null;
        }
    }

    public final void cancelAlbumRequest() {
        if (albumRequest != null) {
            albumRequest.dispose();
            albumRequest = null;
        }
    }

    public final void cancelUploadRequest() {
        if (uploadRequest != null) {
            uploadRequest.dispose();
            uploadRequest = null;
        }
    }

    /**
     * Writes its log line on every call, whether or not a send was running.
     */
    public final void cancelDeviceTokenUpdate() {
        Loggy.debug(TAG, "stopUpdateDeviceToken");
        if (deviceTokenRequest != null) {
            deviceTokenRequest.dispose();
            deviceTokenRequest = null;
        }
    }

    public final void cancelExternalLogin() {
        if (externalLoginRequest != null) {
            externalLoginRequest.dispose();
            externalLoginRequest = null;
        }
    }

    public final void cancelAlbumAccessRequest() {
        if (albumAccessRequest != null) {
            albumAccessRequest.dispose();
            albumAccessRequest = null;
        }
    }

    public final void cancelFriendListRequest() {
        if (friendListRequest != null) {
            friendListRequest.dispose();
            friendListRequest = null;
        }
    }

    public final void cancelHaggadahRequest() {
        if (haggadahRequest != null) {
            haggadahRequest.dispose();
            haggadahRequest = null;
        }
    }

    public final void cancelLogout() {
        Loggy.debug(TAG, "stopLogoutRequest");
        if (logoutRequest != null) {
            logoutRequest.dispose();
            logoutRequest = null;
        }
    }

    /**
     * Unlike the other cancel methods, this one also hides the progress overlay, and only when it
     * actually disposed a request.
     */
    public final void cancelCheckProducts() {
        if (productsRequest != null) {
            productsRequest.dispose();
            productsRequest = null;
            hideProgress();
        }
    }

    private void cancelFriendRequest() {
        if (friendRequest != null) {
            friendRequest.dispose();
            friendRequest = null;
        }
    }

    public final void cancelDeclineRequest() {
        if (declineRequest != null) {
            declineRequest.dispose();
            declineRequest = null;
        }
    }

    public final void cancelCheckBookExists() {
        Loggy.debug(TAG, "stopCheckBookExistsRequest");
        if (bookExistsRequest != null) {
            bookExistsRequest.dispose();
            bookExistsRequest = null;
        }
    }

    public AppAuth getAppAuth() {
        return appAuth;
    }

    /**
     * Resets the calendar queue. Every cache of the app component is cleared only when the
     * protocol reports uploads finished and none queued; while uploads are pending the caches are
     * left alone.
     */
    public void onStartupCheck() {
        getUploadQueue().reset();
        LupaApplication application = getLupaApplication();
        LupaGroupaProtocol protocol = application.getProtocol();
        if (protocol.isUploadFinished() && protocol.getUploadCount() == 0) {
            application.getAppComponent().clearAllCaches();
        }
    }

    /**
     * Wraps a server Single so that results arrive on the main thread and share one failure
     * policy. An error goes to onError if one is given, else to showGeneralDataError with errorUI.
     * Whatever Single the error branch returns then flows into the response check: a successful
     * response passes through, and a failed one goes to onFailed or to showGeneralDataError with
     * requestType. Every default branch ends in Single.never(), so a caller's doOnSuccess runs
     * only for successful responses, and its doFinally only on success or disposal.
     */
    public <T extends ProtocolResponse> Single<T> requestWithLoader(boolean indefinite,
                                                                final ErrorUIType errorUI,
                                                                final RequestType requestType,
                                                                Single<T> responseObservable,
                                                                final Function<T, SingleSource<T>> onFailed,
                                                                final Function<Throwable, SingleSource<T>> onError) {
        // With indefinite true, the overlay blocks input from here until a response, an error or
        // disposal hides it. With false, no overlay is shown at all.
        if (indefinite) {
            showProgress(true, null);
        }

        return responseObservable
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    if (indefinite) {
                        hideProgress();
                    }
                })
                .onErrorResumeNext((throwable) -> {
                    if (indefinite) {
                        hideProgress();
                    }
                    if (onError != null) {
                        return onError.apply(throwable);
                    } else {
                        showGeneralDataError(errorUI, null, null, null, throwable);
                        return Single.never();
                    }
                })
                .flatMap((response) -> {
                    if (indefinite) {
                        hideProgress();
                    }
                    if (response.isSuccess()) {
                        return Single.just(response);
                    } else {
                        if (onFailed != null) {
                            return onFailed.apply(response);
                        } else {
                            showGeneralDataError(errorUI, requestType, response, null, null);
                            return Single.never();
                        }
                    }
                });
    }

    /**
     * With block true, the blocker view covers the content and queued input events are dropped, so
     * taps made just before the overlay appeared are not delivered. A null message hides the
     * message line with GONE, so it takes no space.
     */
    private void showProgress(boolean block, String message) {
        IndeterminateProgressView progress = findViewById(LupaGroupResourceIds.progressIndicator);
        progress.show();
        View blocker = findViewById(LupaGroupResourceIds.progressBlocker);
        if (block) {
            blocker.setVisibility(View.VISIBLE);
        } else {
            blocker.setVisibility(View.INVISIBLE);
        }
        findViewById(LupaGroupResourceIds.progressLayout).setVisibility(View.VISIBLE);
        TextView messageView = findViewById(LupaGroupResourceIds.progressMessage);
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
        if (block) {
            cancelPendingInput();
        }
    }

    public void cancelPendingInput() {
        findViewById(LupaGroupResourceIds.drawerLayout).cancelPendingInputEvents();
    }

    /**
     * Hides the blocker and the overlay and stops the indicator. It keeps no count of callers, so
     * one call ends an overlay that overlapping requests showed.
     */
    private void hideProgress() {
        findViewById(LupaGroupResourceIds.progressBlocker).setVisibility(View.INVISIBLE);
        findViewById(LupaGroupResourceIds.progressLayout).setVisibility(View.INVISIBLE);
        IndeterminateProgressView progress = findViewById(LupaGroupResourceIds.progressIndicator);
        progress.stop();
    }

    /**
     * The success listener is tied to this activity, so the library drops it if the activity stops
     * first. On success the token goes through onFcmTokenUpdated.
     */
    public final void initFcmMessaging() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                Loggy.info(TAG, "initFcmCloudMessaging: [FcmToken] token success: " + token);
                onFcmTokenUpdated(token);
            }
        });
    }

    @Override
    public void onFcmTokenUpdated(String token) {
        Loggy.debug(TAG, "onFcmTokenUpdated: [FcmToken] token: " + token);
        LupaApplication application = getLupaApplication();
        AppSettings settings = application.getSettings();
        // A changed token is stored and marked undelivered; an unchanged one keeps its delivered
        // flag. The stored token must be non-null, because equals is called on it.
        if (settings.getFcmDeviceToken().equals(token)) {
            Loggy.debug(TAG, "onFcmTokenUpdated: [FcmToken] the same: " + token);
        } else {
            Loggy.debug(TAG, "onFcmTokenUpdated: [FcmToken] new: " + token);
            settings.setFcmDeviceToken(token);
            settings.setDeviceTokenDelivered(false);
        }
        // The token is sent whenever the flag says undelivered, for example after onCreate or
        // onLoginSuccess has reset it, even if the token itself did not change.
        if (!settings.isDeviceTokenDelivered()) {
            sendDeviceTokenToServer();
        }
        application.getAnalytics2().trackCoverChange(token);
    }

    /**
     * Only logs the result; onResume calls it for the log line and ignores the return value.
     */
    public boolean areNotificationsEnabled() {
        boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        Loggy.debug("!!!!", "Check are NotificationsEnabled = " + enabled);
        return enabled;
    }

    /**
     * Applies the application's current auth config again; does nothing before onCreate has
     * created appAuth.
     */
    public void updateAppAuthUser() {
        AppAuth auth = appAuth;
        if (auth != null) {
            auth.setConfig(getLupaApplication().getAuthConfig());
        }
    }

    /**
     * Follows the click-block layout, so blocking all clicks also makes onBackPressed skip drawer
     * and screen handling.
     */
    public boolean isClickAllowed() {
        return !blockClickLayout.getClickDisabled();
    }

    public void toggleDrawer() {
        boolean open = drawerLayout.isDrawerOpen(menuView);
        if (open) {
            drawerLayout.closeDrawer(menuView);
        } else {
            drawerLayout.openDrawer(menuView);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(menuView);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(menuView);
    }

    /**
     * Closes the drawer and keeps it shut until unlockDrawer; swiping cannot open it meanwhile.
     */
    public void lockDrawer() {
        closeDrawer();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Books from the server plus items counted locally that setBasketCount has not yet replaced;
     * for example, 2 books and 1 pending give 3.
     */
    public int getTotalCount() {
        return basketCount + pendingBasketCount;
    }

    public int getBasketCount() {
        return basketCount;
    }

    public void refreshMenu() {
        menuFragment.updateMenu();
    }

    /**
     * Screens without the app's chrome (login, flip-book, editor) lay out under the system bars.
     */
    /**
     * Photos cached from Google Photos under the old mode are dropped when the server switches it.
     */
    public void onGooglePhotosModeChanged() {
        getLupaApplication().getAppComponent().clearPicasaFullCache();
    }

    /**
     * Adds FLAG_LAYOUT_NO_LIMITS to the window; exitFullWindowMode clears the same flag, so the
     * two calls are meant to come in pairs.
     */
    public void enterFullWindowMode() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void exitFullWindowMode() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * The checkout page keeps the basket itself; the count is asked for again when it closes.
     */
    public void onCheckoutShown() {
        cancelBasketRequest();
    }

    /**
     * Orders the calendar the user has set up (see CalendarPreviewFragment) once logged in.
     */
    public void startCalendarCheckout() {
        // Passes the stored calendar fields in startUpload's parameter order, with no goods token.
        // The format must be non-null, because startUpload compares it with equals.
        CalendarStorage calendar = getUploadQueue();
        startUpload(calendar.getFooterText(), calendar.getSkinNameValue(), calendar.getFormat(),
                calendar.getHeaderText(), calendar.getMonthCount(), null);
    }

    /**
     * Order matters. Settings and the protocol get the new token first, so the device-token send
     * that follows runs under the new account, and the delivered flag is reset so the FCM token is
     * sent for this account even if it was delivered before. The menu, basket count and screen
     * change come last.
     */
    public void onLoginSuccess(String token, String masterToken, String firstName, String lastName, String
            email, AccountType accountType, LoginRedirect where) {
        LupaApplication app = getLupaApplication();
        AppSettings settings = app.getSettings();
        settings.saveAccountInfo(token, masterToken, email, firstName, lastName, false, accountType);
        app.getProtocol().setToken(token);
        settings.setDeviceTokenDelivered(false);
        sendDeviceTokenToServer();
        refreshMenu();
        startBasketIfNeeded();
        screenManager.onLoggedIn(true, where);
    }

    /**
     * Skipped while the basket is hidden in settings; otherwise a fresh count request replaces any
     * running one.
     */
    public void startBasketIfNeeded() {
        AppSettings settings = getLupaApplication().getSettings();
        if (!settings.isBasketHidden()) {
            loadBasketCount();
        }
    }

    /**
     * Runs on the IO scheduler with no overlay, and results are observed on the main thread.
     */
    public final void loadBasketCount() {
        cancelBasketRequest();
        basketRequest = requestWithLoader(false, ErrorUIType.TOAST, RequestType.GET_DATA,
                getLupaApplication().getProtocol().fetchFlowOptions().subscribeOn(getLupaApplication().getIoScheduler()),
                null,
                (throwable) -> {
                    // A network error also registers the pending callback, so the count is asked
                    // for again after the application reports a state change. Other errors only
                    // show the toast error.
                    Loggy.verbose(TAG, "cannot get basket count ");
                    showGeneralDataError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, throwable);
                    if (throwable instanceof LupaGroupaProtocol.NetworkError) {
                        registerPendingCallback();
                    }
                    return Single.never();
                })
                .doOnSuccess((response) -> {
                    // The book counter becomes the basket count, and the tile counter is passed as
                    // the second argument.
                    CountersResponse.Counters options = response.getPayload();
                    setBasketCount(options.getCounterBooks(), options.getCounterTiles());
                })
                .doFinally(() -> basketRequest = null).subscribe();
    }

    /**
     * Stores books as the basket count, zeroes the pending count, then updates the drawer badge
     * and the options menu.
     */
    public void setBasketCount(int books, int mosaics) {
        basketCount = books;
        pendingBasketCount = 0;
        menuFragment.setBasketCount(books);
        invalidateOptionsMenu();
    }

    /**
     * Logs in on the server with a Google or Facebook token; any other account type sends an empty
     * platform name. An anonymous user's token is sent as well, and the settings' profile flow
     * supplies its default.
     */
    public void startExternalLogin(AccountType type, String token, LoginRedirect where) {
        String platform = "";
        if (type == AccountType.GOOGLE) {
            platform = "google";
        } else if (type == AccountType.FACEBOOK) {
            platform = "facebook";
        }
        Loggy.debug(TAG, "startExternalLogin platform=" + platform);
        String anonymousToken = null;
        AppSettings settings = getLupaApplication().getSettings();
        if (settings.isAnonymousUser()) {
            anonymousToken = settings.getToken();
        }
        externalLoginRequest = requestWithLoader(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getLupaApplication().getProtocol().fetchFlowAlbum(platform, token, anonymousToken,
                        getLupaApplication().getSettings().profileFlow.resolveDefault()),
                (result) -> {
                    if (TextUtils.equals("ERROR_NOT_EXIST_AUTH_EMAIL", result.getErrorMessage())) {
                        Loggy.info(TAG, "Auth e-mail doesn't exist");
                        showConfirmDialog(getString(StringIds2.authEmailMissing), getString(StringIds2.pleaseTryAgain), getString(StringIds2.buttonOk), null, null, null);
                        return Single.never();
                    } else if (TextUtils.equals("ERROR_EMAIL_TOO_LONG", result.getErrorMessage())) {
                        showConfirmDialog(getString(StringIds2.emailTooLong), getString(StringIds2.contactSupport), getString(StringIds2.buttonOk), null, null, null);
                        return Single.never();
                    } else if (TextUtils.equals("ERROR_USER_ACCOUNT_REMOVED", result.getErrorMessage())) {
                        showConfirmDialog(getString(StringIds2.accountRemoved), getString(StringIds2.contactSupport), getString(StringIds2.buttonOk), null, null, null);
                        return Single.never();
                    } else if (TextUtils.equals("ERROR_USER_NOT_ACTIVATE", result.getErrorMessage())) {
                        showConfirmDialog(getString(StringIds2.userNotActivatedTitle), getString(StringIds2.userNotActivatedMessage), getString(StringIds2.userNotActivatedButton), null, null, null);
                        return Single.never();
                    } else {
                        showGeneralDataError(ErrorUIType.UI, RequestType.SEND_DATA, result, null, null);
                        return Single.never();
                    }
                },
                (result) -> {
                    // HTTP 403 shows the forbidden-login dialog. Other errors use the general UI
                    // error, which itself stays silent for 403.
                    if (result instanceof LupaGroupaProtocol.ServerError && ((LupaGroupaProtocol.ServerError) result).getStatusCode() == 403) {
                        Loggy.debug(TAG, "startExternalLogin: [" + type + "] got HTTP 403");
                        showCustomDialog(getString(StringIds2.loginForbiddenTitle), getString(StringIds2.loginForbiddenMessage),
                                null, 0,
                                getString(StringIds2.buttonOk),
                                null,
                                null, null, null,
                                true);
                        return Single.never();
                    }
                    showGeneralDataError(ErrorUIType.UI, RequestType.GET_DATA, null, null, result);
                    return Single.never();
                })
                .doOnSuccess((response) -> {
                    UserResponse.UserProfile profile = response.getPayload();
                    String masterId = profile.getMasterId();
                    String name = profile.getUserFirstName();
                    String lastName = profile.getUserLastName();
                    String email = profile.getEmail();
                    String phone = profile.getMobile();
                    String birthdate = profile.getBirthDate();
                    Date regDate = profile.getRegistrationDate();
                    boolean newsletter = profile.isNewsletter();
                    // Analytics gets a sign-up event for a just-registered profile and a login
                    // event otherwise; then onLoginSuccess stores the account.
                    if (profile.isJustRegistered()) {
                        getLupaApplication().getAnalytics2().trackAccountSignUp(masterId, email, name, lastName, phone, birthdate, newsletter, regDate, type);
                    } else {
                        getLupaApplication().getAnalytics2().trackAccountLogin(masterId, email, name, lastName, newsletter, regDate, type);
                    }
                    onLoginSuccess(profile.getToken(), masterId, name, lastName, email, type, where);
                })
                .doFinally(() -> {
                    externalLoginRequest = null;
                    LupaApplication application = getLupaApplication();
                    application.getProtocol().startUpload();
                })
                .subscribe();
    }

    /**
     * Sends the FCM token only when there is a user token, an FCM token, and the token is not yet
     * delivered. Both strings must be non-null, since their length is read. A running send is
     * disposed first, so only the newest send can mark the token delivered.
     */
    public void sendDeviceTokenToServer() {
        Loggy.debug(TAG, "sendDeviceTokenToServer: [FcmToken]");
        LupaApplication application = getLupaApplication();
        AppSettings settings = application.getSettings();
        String token = settings.getToken();
        if (token.length() > 0) {
            String fcmDeviceToken = settings.getFcmDeviceToken();
            if (fcmDeviceToken.length() > 0) {
                if (!settings.isDeviceTokenDelivered()) {
                    cancelDeviceTokenUpdate();

                    Loggy.debug(TAG, "sendDeviceTokenToServer: [FcmToken] start " + fcmDeviceToken);
                    deviceTokenRequest = requestWithLoader(false, ErrorUIType.LOG, RequestType.SEND_DATA,
                            getLupaApplication().getProtocol().fetchBookConfig(fcmDeviceToken).
                                    subscribeOn(getLupaApplication().getIoScheduler()),
                            (result) -> {
                                Loggy.info(TAG, "sendDeviceTokenToServer: [FcmToken] not valid = " + result.getErrorCode());
                                showGeneralDataError(ErrorUIType.LOG, RequestType.SEND_DATA, result, null, null);
                                return Single.never();
                            },
                            (result) -> {
                                Loggy.info(TAG, "sendDeviceTokenToServer: [FcmToken] fail");
                                showGeneralDataError(ErrorUIType.LOG, null, null, null, result);
                                return Single.never();
                            })
                            .doOnSuccess(response -> {
                                Loggy.debug(TAG, "sendDeviceTokenToServer: [FcmToken] success");
                                LupaApplication lupaApplication = getLupaApplication();
                                lupaApplication.getSettings().setDeviceTokenDelivered(true);
                            })
                            .doFinally(() -> deviceTokenRequest = null)
                            .subscribe();
                } else {
                    Loggy.debug(TAG, "sendDeviceTokenToServer: [FcmToken] already delivered");
                }
            }
        } else {
            Loggy.debug(TAG, "sendDeviceTokenToServer: [FcmToken] no user token");
        }
    }

    public void setTouchSuspended(boolean suspended) {
        touchSuspended = suspended;
    }

    /**
     * Built on first use and kept for the activity's life. performLocalLogout goes through this
     * getter, so it can create the cache just to clear its auto-saves.
     */
    public PageEditCache getPageEditCache() {
        if (pageEditCache == null) {
            pageEditCache = new PageEditCache(getLupaApplication());
        }
        return pageEditCache;
    }

    /**
     * On success, opens the products screen for the album. Network errors use the general UI
     * error, because onError is null.
     */
    public void checkProducts(String albumId) {
        Loggy.debug(TAG, "start check products for " + albumId);
        cancelCheckProducts();
        productsRequest = requestWithLoader(false, ErrorUIType.UI, RequestType.GET_DATA,
                getLupaApplication().getProtocol().fetchAlbumStats(albumId)
                ,
                (result) -> {
                    Loggy.info(TAG, "CheckProductsRequest: return error " + result.getErrorMessage());
                    // Two known error messages get dialogs. Any other failed response shows
                    // nothing to the user beyond the log line, because this handler always ends
                    // the chain.
                    if (TextUtils.equals(result.getErrorMessage(), "ERROR_PRODUCT_EXPIRED")) {
                        Loggy.info(TAG, "ERROR_PRODUCT_EXPIRED");
                        showConfirmDialog(getString(StringIds2.productExpired), getString(StringIds2.contactSupport), getString(StringIds2.buttonOk), null, null, null);
                    } else if (TextUtils.equals(result.getErrorMessage(), "ERROR_UNKNOWN_PRODUCT")) {
                        Loggy.info(TAG, "ERR_UNKNOWN_PRODUCT");
                        showConfirmDialog(getString(StringIds2.unknownProduct), getString(StringIds2.contactSupport), getString(StringIds2.buttonOk), null, null, null);
                    }
                    return Single.never();
                },
                null)
                .doOnSuccess(result -> {
                    getScreenManager().showProductsForAlbum(albumId);
                })
                .doFinally(() -> productsRequest = null)
                .subscribe();
    }

    public void checkBookExists(boolean indefinite, LoginRedirect where) {
        cancelCheckBookExists();
        bookExistsRequest = requestWithLoader(indefinite,
                ErrorUIType.LOG,
                RequestType.GET_DATA,
                getLupaApplication().getProtocol().fetchUploadStatus().subscribeOn(getLupaApplication().getIoScheduler()),
                result -> {
                    Loggy.debug(TAG, "startCheckBookExistsRequest server error");
                    showGeneralDataError(ErrorUIType.LOG, RequestType.GET_DATA, result, null, null);
                    getScreenManager().showAlbumList(null, where);
                    return Single.never();
                },
                (error) -> {
                    Loggy.info(TAG, "startCheckBookExistsRequest network error");
                    showGeneralDataError(ErrorUIType.LOG, null, null, null, error);
                    getScreenManager().showAlbumList(null, where);
                    return Single.never();
                }
        ).doOnSuccess((response -> {
            // The payload tells whether an album exists. An anonymous user who is no longer fresh,
            // has no album and whose role sets blockOldIfNoAlbum goes to login. Otherwise an
            // existing album opens the list and no album opens the create screen; for example, a
            // fresh anonymous user with no album gets the create screen.
            if ((!response.getPayload()) && (getLupaApplication().getSettings().isAnonymousUser()) && (!getLupaApplication().getSettings().anonymousFresh.getValue()) && (getLupaApplication().getSettings().anonymousRole.resolveDefault().blockOldIfNoAlbum)) {
                Loggy.debug(TAG, "startCheckBookExistsRequest old anonymous without album - need login");
                getScreenManager().showLogin(true, null);
            } else if (response.getPayload()) {
                getScreenManager().showAlbumList(null, where);
            } else {
                getScreenManager().showCreateAlbum(true, where);
            }
        })).doFinally(() -> bookExistsRequest = null)
                .subscribe();
    }

    /**
     * Looks the event up in the full album list instead of fetching it directly; with null
     * handlers, failures use the default toast error.
     */
    public void loadHaggadahAlbum(String eventToken, final String themeId) {
        cancelHaggadahRequest();
        haggadahRequest = requestWithLoader(false, ErrorUIType.TOAST, RequestType.GET_DATA,
                getLupaApplication().getProtocol().fetchAlbums()
                ,
                null,
                null)
                .doOnSuccess(result -> {
                    ArrayList<EventInfo> albums = result.getPayload();
                    if (albums != null) {
                        Album found = null;
                        // Takes the first album whose event token matches; a null payload skips
                        // the whole search.
                        for (EventInfo info : albums) {
                            if (info.getEventToken().equals(eventToken)) {
                                found = new Album(info);
                                break;
                            }
                        }
                        // Starts only for a HAGGADAH album with more images than its minimum. With
                        // a minimum of 10, ten images do nothing and eleven start the process,
                        // with themeId as the format.
                        if (found != null && found.getAlbumType().equals("HAGGADAH")) {
                            if (found.getImageCount() > found.getImageMin()) {
                                getScreenManager().startAlbumProcess(AlbumProcessParams.fromAlbumSettings(found).withFormatId(themeId));
                            }
                        }
                    }
                })
                .doFinally(() -> {
                    haggadahRequest = null;
                    hideProgress();
                })
                .subscribe();
    }

    /**
     * Stores the redirect before launching, because the result arrives later in the launcher's
     * callback.
     */
    public void startSignIn(LoginRedirect where) {
        pendingRedirect = where;
        Intent signInIntent = signInClient.getSignInIntent();
        signInLauncher.launch(signInIntent);
    }

    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Loggy.debug(TAG, "handleSignInResult:" + completedTask.isSuccessful());
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // A forceLogout set by an earlier signOutGoogle turns this result into a sign-out and
            // clears the flag; pendingRedirect is kept for later.
            if (forceLogout) {
                Loggy.debug(TAG, "handleSignInResult: need force logout");
                signOutGoogle();
                forceLogout = false;
            } else {
                String idToken = account.getIdToken();
                startExternalLogin(AccountType.GOOGLE, idToken, pendingRedirect);
                pendingRedirect = null;
            }
        } catch (ApiException e) {
            Loggy.warn(TAG, "signInResult:failed code=" + e.getStatusCode());
            int code = e.getStatusCode();
            Loggy.debug(TAG, "handleSignInResult error " + e.getMessage() + " - " + code);
            // Cancellation (a cancelled task, SIGN_IN_CANCELLED or ERROR) just forgets the
            // redirect. INTERNAL_ERROR and SIGN_IN_CURRENTLY_IN_PROGRESS launch sign-in again with
            // the same redirect, and any other code shows the default data error.
            if (completedTask.isCanceled()) {
                Loggy.debug(TAG, "handleSignInResult cancelled");
                pendingRedirect = null;
            } else if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                Loggy.debug(TAG, "handleSignInResult cancelled 12501");
                pendingRedirect = null;
            } else if (code == GoogleSignInStatusCodes.ERROR) {
                Loggy.debug(TAG, "handleSignInResult cancelled 13");
                pendingRedirect = null;
            } else if (code == GoogleSignInStatusCodes.INTERNAL_ERROR) {
                // retry
                Loggy.debug(TAG, "handleSignInResult cancelled 8");
                startSignIn(pendingRedirect);
            } else if (code == GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS) {
                Loggy.debug(TAG, "handleSignInResult = 12502(signin in progress) try to reconect and signin again");
                startSignIn(pendingRedirect);
            } else {
                showDefaultDataError();
                pendingRedirect = null;
            }
        }
    }

    /**
     * Signs out only when a Google account is known. Otherwise it sets forceLogout, so the next
     * successful sign-in result is signed out instead.
     */
    public void signOutGoogle() {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null) {
            signInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Loggy.debug(TAG, "Google Sign out - complete");
                }
            });
        } else {
            forceLogout = true;
        }
    }

    public LupaDeepLink getDeepLink() {
        if (deepLink == null) {
            deepLink = new LupaDeepLink(this);
        }
        return deepLink;
    }

    /**
     * Builds the dialog through the shared builder and shows it at once. A non-null Drawable icon
     * is used in place of iconId.
     */
    public void showCustomDialog(final CharSequence title, final CharSequence message,
                                 Drawable icon, int iconId,
                                 final CharSequence positiveName, final CharSequence negativeName,
                                 final ActionCallback positiveAction, final ActionCallback negativeAction, DismissCallback dismissCallback,
                                 boolean cancelable) {

        if (customDialog == null) {
            customDialog = new ConfirmDialogBuilder(this);
        }
        AlertDialog dialog = customDialog.buildDialog(title, message, positiveName, negativeName, positiveAction, negativeAction, dismissCallback, cancelable);
        if (icon != null) {
            dialog.setIcon(icon);
        } else {
            dialog.setIcon(iconId);
        }
        dialog.show();
    }

    public void dismissCustomDialog() {
        if (customDialog != null) {
            customDialog.dismissDialog();
            customDialog = null;
        }
    }

    /**
     * Always cancelable, with no icon and no dismiss callback.
     */
    public void showConfirmDialog(final CharSequence title, final CharSequence message,
                                  final CharSequence positiveName, final CharSequence negativeName,
                                  final ActionCallback positiveAction, final ActionCallback negativeAction) {
        showDialog(title, message, positiveName, negativeName, positiveAction, negativeAction, null);
    }

    public void showProductionError() {
        showConfirmDialog(getString(StringIds2.albumInProduction), null, getString(StringIds2.productionErrorButton), null, null, null);
    }

    public void showDialog(final CharSequence title, final CharSequence message,
                           final CharSequence positiveName, final CharSequence negativeName,
                           final ActionCallback positiveAction, final ActionCallback negativeAction, final DismissCallback dismissCallback) {

        showCustomDialog(title, message, null, 0, positiveName, negativeName, positiveAction, negativeAction, dismissCallback, true);
    }

    /**
     * Only eventToken reaches the server, through the calendar layout request; the other arguments
     * feed the add-to-basket analytics event. onOrderStarted runs after success, and the overlay
     * blocks input while the request runs.
     */
    public void startUpload(String eventToken, String backgroundId, String formatId, String eventName, int pagesCount, String goodsToken) {
        String productCode = null;
        // Maps the format id to a product code string for analytics; any format other than A3_P
        // and A5_P gets 240. formatId must be non-null. The code is later parsed to an int, so
        // A5_P, for example, is reported as 92.
        if (formatId.equals("A3_P")) {
            productCode = "260";
        } else if (formatId.equals("A5_P")) {
            productCode = "92";
        } else {
            productCode = "240";
        }
        final String productCode2 = productCode;
        cancelUploadRequest();
        uploadRequest = requestWithLoader(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getLupaApplication().getProtocol().fetchCalendarLayout(eventToken)
                ,
                null, null)
                .doOnSuccess(result -> {
                    getLupaApplication().getAnalytics2().trackCalendarAddToBasket(backgroundId, Integer.parseInt(productCode2), -1, 0, goodsToken, pagesCount, eventName);
                    getScreenManager().onOrderStarted();
                })
                .doFinally(() -> uploadRequest = null)
                .subscribe();

    }

    public void addRefreshListener(RefreshListener listener) {
        refreshListeners.add(listener);
    }

    public void loadAlbumAccess(String accessToken) {
        cancelAlbumAccessRequest();
        albumAccessRequest = requestWithLoader(true, ErrorUIType.TOAST, RequestType.GET_DATA, getLupaApplication().getProtocol().fetchAlbumAccess(accessToken), (failed) -> {
            // Error code 100 shows the albumAccessExpired dialog and 27 the albumAccessUnknown
            // one; other failed responses use the general toast error.
            if (failed.getErrorCode() == 100) {
                showConfirmDialog(getString(StringIds2.albumAccessExpired), getString(StringIds2.contactSupport), getString(StringIds2.buttonOk), null, null, null);
            } else if (failed.getErrorCode() == 27) {
                showConfirmDialog(getString(StringIds2.albumAccessUnknown), getString(StringIds2.pleaseTryAgain), getString(StringIds2.buttonOk), null, null, null);
            } else {
                showGeneralDataError(ErrorUIType.TOAST, RequestType.GET_DATA, failed, null, null);
            }
            return Single.never();
        }, null)
                .doOnSuccess((response) -> {
                    EventInfoResponse2.EventInfo eventInfo = response.getPayload();
                    String masterName = eventInfo.getEventName();
                    String friendName = eventInfo.getMasterName();
                    String eventToken = eventInfo.getEventToken();
                    boolean isPrivate = eventInfo.isPrivate();
                    // A returned event token opens the album directly. Without one, the exists
                    // flag chooses the already-joined screen over the join screen.
                    if (eventToken != null) {
                        getScreenManager().openAlbum(eventToken, false, null);
                    } else {
                        if (eventInfo.isExists()) {
                            getScreenManager().showAlreadyJoined(masterName, friendName);
                        } else {
                            getScreenManager().showJoinAlbum(accessToken, masterName, friendName, isPrivate);
                        }
                    }
                })
                .doFinally(() -> {
                    albumAccessRequest = null;
                })
                .subscribe();
    }

    public void approveFriendRequest(String albumAccessToken, String friendToken) {
        cancelFriendListRequest();
        friendListRequest = requestWithLoader(false, ErrorUIType.TOAST, RequestType.GET_DATA,
                getLupaApplication().getProtocol().fetchFriendGroup(albumAccessToken), null, null)
                .doOnSuccess(result -> {
                    FriendGroupsResponse.FriendGroup group = result.getPayload();
                    String name = group.getName();
                    String friendName = null;
                    ArrayList<FriendGroupsResponse.FriendAccount> friends = group.getFriends();
                    // Uses the first friend whose master token matches; the friend list must be
                    // non-null.
                    for (FriendGroupsResponse.FriendAccount friend : friends) {
                        if (friend.getMasterToken().equals(friendToken)) {
                            friendName = friend.getName();
                            break;
                        }
                    }
                    if (friendName != null) {
                        // Bold markup is applied first. Then %1$s becomes the friend's name and
                        // %2$s the group name, each wrapped with a direction mark for
                        // mixed-direction text; replaceInSpannable keeps the bold spans in place
                        // around the inserted text.
                        SpannableString message = replaceInSpannable(applyBoldMarkup(getString(StringIds2.friendRequestMessage)), "%1$s", TextUtil.withDirectionMark(friendName));
                        message = replaceInSpannable(message, "%2$s", TextUtil.withDirectionMark(name));
                        confirmFriendRequest(message, albumAccessToken, friendToken);
                    } else {
                        Loggy.warn(TAG, "friend list for approve request no user");
                    }
                })
                .doFinally(() -> {
                    friendListRequest = null;
                })
                .subscribe();

    }

    public void sendFriendRequest(String albumRequestToken, String friendToken) {
        cancelFriendRequest();
        friendRequest = requestWithLoader(false, ErrorUIType.TOAST, RequestType.SEND_DATA,
                getLupaApplication().getProtocol().updateAlbumPrefs(albumRequestToken, friendToken), null, null)
                .doOnSuccess(result -> {
                    // Refresh listeners reload after the approval is sent; a failure shows only
                    // the default toast error.
                    notifyRefreshListeners();
                })
                .doFinally(() -> {
                    friendRequest = null;
                })
                .subscribe();
    }

    public void declineFriendRequest(String albumAccessToken, String friendToken) {
        cancelDeclineRequest();
        declineRequest = requestWithLoader(false, ErrorUIType.TOAST, RequestType.SEND_DATA,
                getLupaApplication().getProtocol().updateAlbumCaption(albumAccessToken, friendToken), null, null)
                .doOnSuccess(result -> {
                    // A decline is tracked in analytics before the listeners reload.
                    getLupaApplication().getAnalytics2().trackBookFriendDeleted(albumAccessToken);
                    notifyRefreshListeners();
                })
                .doFinally(() -> {
                    declineRequest = null;
                })
                .subscribe();
    }

    public PluralFormatter getProductApi() {
        return productApi;
    }

    /**
     * The two editors share the cover cache and media source and differ only in the boolean passed
     * to the constructor; each is created once per activity.
     */
    public PageLayoutConstructor getPageEditor() {
        if (pageEditor == null) {
            pageEditor = new PageLayoutConstructor(getAppServices().getCoverCache(), getLupaApplication().getMediaSource(), false);
        }
        return pageEditor;
    }

    public PageLayoutConstructor getSecondaryPageEditor() {
        if (secondaryPageEditor == null) {
            secondaryPageEditor = new PageLayoutConstructor(getAppServices().getCoverCache(), getLupaApplication().getMediaSource(), true);
        }
        return secondaryPageEditor;
    }

    public void openAlbum(String token) {
        cancelAlbumRequest();
        albumRequest = requestWithLoader(false, ErrorUIType.TOAST, RequestType.GET_DATA,
                getLupaApplication().getProtocol().fetchAlbum(token, false, false, true, null, false, false), null, null)
                .doOnSuccess(response -> {
                    EventInfo info = response.getPayload();
                    Album album = new Album(info);
                    // Only an open album shows its details; a closed one is fetched and then
                    // dropped.
                    if (album.isOpen()) {
                        getScreenManager().showAlbumDetails(album);
                    }
                })
                .doFinally(() -> albumRequest = null)
                .subscribe();
    }

    public void openEmailShare(String albumLink) {
        EmailIntentBuilder builder = new EmailIntentBuilder();
        Intent intent = builder.build(getString(StringIds2.shareEmailSubject), getString(StringIds2.shareEmailBody), albumLink);
        startActivity(intent);
    }

    public void addImageListener(UploadImageListener listener) {
        uploadImageListeners.add(listener);
    }

    public void removeImageListener(UploadImageListener listener) {
        uploadImageListeners.remove(listener);
    }

    public void removeRefreshListener(RefreshListener listener) {
        refreshListeners.remove(listener);
    }

    public void addUploadQueueListener(UploadQueueListener listener) {
        uploadQueueListeners.add(listener);
    }

    public void removeUploadQueueListener(UploadQueueListener listener) {
        uploadQueueListeners.remove(listener);
    }

    /**
     * Tries the store app's market URI first, and falls back to the web listing when no activity
     * handles it.
     */
    public void openStoreListing() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void performLocalLogout() {
        Loggy.debug(TAG, "makeLocalLogout");
        LupaApplication application = getLupaApplication();
        application.getProtocol().cleanUploads();
        AppSettings settings = application.getSettings();
        settings.setDeviceTokenDelivered(false);
        String lupaId = settings.getUserId();

        // Read before saveAccountInfo overwrites the type with LUPA, so that the right provider is
        // signed out below.
        AccountType account = settings.getAccountType();
        application.getAnalytics2().trackLogout();
        // Keeps the user id while the token, email and names are blanked; the protocol token is
        // cleared next.
        settings.saveAccountInfo("", lupaId, "", "", "", false, AccountType.LUPA);
        application.getProtocol().setToken(null);
        settings.galleryFirstView.setValue(false);
        settings.setUserWasLogin(true);
        if (account == AccountType.GOOGLE) {
            signOutGoogle();
        } else if (account == AccountType.FACEBOOK) {
            com.facebook.login.LoginManager.getInstance().logOut();
        }
        // Local counters are zeroed and the options menu redrawn; then the session, page cache and
        // auto-saves are cleared and login is shown.
        basketCount = 0;
        pendingBasketCount = 0;
        cartItemCount = 0;
        invalidateOptionsMenu();
        getDataStore().clearSession();
        getCacheStore().clear();
        getPageEditCache().clearAutoSaves();
        getScreenManager().showLogin(true, null);
    }

    /**
     * Tells the server, sending the FCM token, while the overlay blocks input. The local logout
     * runs in doFinally, so it happens on success and also when the request is disposed, as
     * onPause does through cancelLogout; a failed response only logs and waits for that disposal.
     */
    public final void logout() {
        cancelLogout();
        getLupaApplication().getProtocol().cleanUploads();
        String fcmToken = getLupaApplication().getSettings().getFcmDeviceToken();
        Loggy.debug(TAG, "makeServerLogout start " + fcmToken);
        logoutRequest = requestWithLoader(true, ErrorUIType.LOG, RequestType.SEND_DATA,
                getLupaApplication().getProtocol().fetchAlbumCounts(fcmToken)
                , null, null)
                .doFinally(() -> {
                    logoutRequest = null;
                    performLocalLogout();
                })
                .subscribe();
    }

    public void afterLocalLogout() {
        Loggy.debug(TAG, "afterLocalLogout - likely");
        getLupaApplication().getMediaSource().clearAllCache();
    }

    public ScreenManager getScreenManager() {
        if (screenManager == null) {
            screenManager = new ScreenManager(this, getSupportFragmentManager());
        }
        return screenManager;
    }

    @Override
    public void onRedirectToLogin() {
        getLupaApplication().getProtocol().cleanUploads();
        // Uploads are always cleaned, but the local logout runs only while a user token is still
        // stored, so repeated redirects do not log out twice.
        if (!TextUtils.isEmpty(getLupaApplication().getSettings().getToken())) {
            performLocalLogout();
        }
    }

    @Override
    public void onPushReceived(String action, String albumAccessToken, String adminName, String friendName) {
        if (action != null) {
            // The three removal actions cancel the album's uploads both before and after any UI,
            // and change the screen only if that album is showing.
            if (action.equals("frienddelete") || action.equals("frienddestroy") || action.equals("deletealbumbymaster")) {
                if (albumAccessToken != null) {
                    getLupaApplication().getProtocol().cancelAlbumUpload(albumAccessToken);
                    if (getScreenManager().isShowingAlbum(albumAccessToken)) {
                        // Deletion by the master closes the album with a message, but not while
                        // the editor is open and only when the admin name is known. Friend removal
                        // shows the removed screen when a friend name is given.
                        if (action.equals("deletealbumbymaster")) {
                            if (!getScreenManager().isInEditor()) {
                                if (adminName != null) {
                                    showShortMessage(getString(StringIds2.albumDeletedByMaster, TextUtil.withDirectionMark(adminName)));

                                    getScreenManager().closeAlbum(albumAccessToken);
                                }
                            }
                        } else {
                            if (friendName != null) {
                                String msg = getString(StringIds2.friendRemovedFromAlbum, TextUtil.withDirectionMark(friendName));
                                getScreenManager().showAlbumRemoved(msg, albumAccessToken);
                            }
                        }
                    }
                    getLupaApplication().getProtocol().cancelAlbumUpload(albumAccessToken);
                }
            }
        }
        // Runs for every push, including a null or unknown action.
        notifyRefreshListeners();
    }

    @Override
    public void onUploadCount(int count) {
        Loggy.verbose(TAG, "onUploadQueueSizeChanged, queueSize = " + count);
        invalidateOptionsMenu();
        ArrayList<UploadQueueListener> listeners = uploadQueueListeners;
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            listeners.get(index).onQueueSizeChanged();
        }
    }

    @Override
    public void onUploadResult(String albumId, AlbumImage image) {
        Loggy.debug(TAG, "onUploadImageComplete " + albumId);
        ArrayList<UploadImageListener> listeners = uploadImageListeners;
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            listeners.get(index).onImageUploaded(albumId, image);
        }
    }

    @Override
    public void onUploadFinished(boolean hasError, boolean hasDub, boolean hasNoAccess, boolean noAlbum, boolean closedAlbum, boolean hasError_Production) {
        // Each flag is handled on its own, so one upload run can show several messages in a row.
        // An error also registers the pending callback, so uploads restart after the next state
        // change.
        if (hasError) {
            Loggy.verbose(TAG, "onUploadFinished have error");
            registerPendingCallback();
            invalidateOptionsMenu();
        }
        if (hasDub) {
            Loggy.verbose(TAG, "onUploadFinished have duplicates");
            showShortMessage(getString(StringIds2.uploadDuplicates));
        }
        if (hasNoAccess) {
            Loggy.verbose(TAG, "onUploadFinished have no access album's images");
            showShortMessage(getString(StringIds2.uploadNoAccess));
        }
        if (noAlbum) {
            Loggy.verbose(TAG, "onUploadFinished no album exist");
            showShortMessage(getString(StringIds2.uploadNoAlbum));
        }
        if (closedAlbum) {
            Loggy.verbose(TAG, "onUploadFinished have uploads to closed album");
            showShortMessage(getString(StringIds2.uploadClosedAlbum));
        }
        if (hasError_Production) {
            Loggy.verbose(TAG, "onUploadFinished error album in production");
            showProductionError();
        }
    }

    /**
     * Logs the failure with every detail it has, then reports it the way ui asks, with null
     * meaning TOAST. Returns true only in UI mode when a custom error is shown, scheduled or
     * already up; every other path returns false.
     */
    public boolean showGeneralDataError(ErrorUIType ui, final RequestType req, final ProtocolResponse<?> result, ProtocolErrorCustomMessage custom, final Throwable error) {
        Loggy.debugThrowable(TAG, "showGeneralDataError: ui: " + ui + " req: " + req + " custom.err: " + custom +
                ((error instanceof LupaGroupaProtocol.ServerError) ? (" srv.err - status: " + ((LupaGroupaProtocol.ServerError) error).getStatusCode() + " symbolic: " + ((LupaGroupaProtocol.ServerError) error).getSymbolicCode()) : "") +
                ((error instanceof VolleyError && ((VolleyError) error).networkResponse != null) ? (" volley.err - status: " + ((VolleyError) error).networkResponse.statusCode) : "") +
                ((getScreenManager().isShowingCustomError()) ? " showing.custom.err" : "") +
                "\n- resp:" + result + Optional.ofNullable(result).map(resp -> {
            ProtocolResponse.Validator validator = new ProtocolResponse.Validator();
            boolean ok = resp.validate(validator);
            ArrayList<String> messages = validator.messages;
            if (ok) {
                if (!messages.isEmpty()) {
                    validator.messages.add(0, "\n- resp warnings -");
                    return String.join("\n    - ", validator.messages);
                }
            } else {
                if (!messages.isEmpty()) {
                    validator.messages.add(0, "\n- resp errors -");
                    return String.join("\n    - ", validator.messages);
                }
            }
            return "";
        }).orElse(""), error);
        if (ui == null) {
            ui = ErrorUIType.TOAST;
        }
        switch (ui) {
            case LOG:
                // nothing
                break;
            case UI:
                // A custom message with empty text counts as none, and then the response's own
                // error details are used if they have text.
                if (custom != null && TextUtils.isEmpty(custom.getText())) {
                    custom = null;
                }
                if (custom == null && result != null && result.getErrorDetails() != null && !TextUtils.isEmpty(result.getErrorDetails().getText())) {
                    custom = result.getErrorDetails();
                }
                if (custom != null) {
                    // Only one custom error is shown at a time: if one is showing or scheduled,
                    // this one is dropped, and true is still returned.
                    if (getScreenManager().isShowingCustomError()) {
                        Loggy.debug(TAG, "showGeneralDataError: already showing custom error - ui: " + custom);
                    } else if (getScreenManager().isCustomErrorScheduled()) {
                        Loggy.debug(TAG, "showGeneralDataError: scheduled to show custom error - ui: " + custom);
                    } else {
                        Loggy.debug(TAG, "showGeneralDataError: will show custom error - ui: " + custom);
                        getScreenManager().showCustomError(custom, getScreenManager().getCurrentScreen());
                    }
                    return true;
                }
                // no custom error: fall through to the default built-in error
            case TOAST:
                // While a custom error is showing or scheduled, the snackbar is held back so that
                // it does not cover it.
                if (getScreenManager().isShowingCustomError() || getScreenManager().isCustomErrorScheduled()) {
                    Loggy.debug(TAG, "showGeneralDataError: " + (getScreenManager().isShowingCustomError() ? "showing" : "scheduled to show") + " custom error - keep silence");
                } else {
                    int messageId;
                    // HTTP 403, from the protocol or from Volley, shows nothing. Other server
                    // errors, and Volley errors with a response, show serverError. Errors without
                    // a response pick the message by request type: none gives generalError,
                    // SEND_DATA gives sendDataError, and anything else gives getDataError.
                    if ((error instanceof LupaGroupaProtocol.ServerError) && ((LupaGroupaProtocol.ServerError) error).getStatusCode() == 403) {
                        // silence for the error 403
                        break;
                    } else if ((error instanceof VolleyError) && ((VolleyError) error).networkResponse != null && ((VolleyError) error).networkResponse.statusCode == 403) {
                        break;
                    } else if ((error instanceof LupaGroupaProtocol.ServerError)) {
                        messageId = StringIds2.serverError;
                    } else if ((error instanceof VolleyError) && ((VolleyError) error).networkResponse != null) {
                        messageId = StringIds2.serverError;
                    } else {
                        if (req == null) {
                            messageId = StringIds2.generalError;
                        } else if (req == RequestType.SEND_DATA) {
                            messageId = StringIds2.sendDataError;
                        } else {
                            messageId = StringIds2.getDataError;
                        }
                    }
                    showIndefiniteSnackbar(getString(messageId));
                }
                break;
            // Reached only for enum values other than LOG, UI and TOAST.
            default:
                Loggy.debug(TAG, "showGeneralDataError: unhandled ui type - ui: " + ui + " req: " + req);
                return false;
        }
        return false;
    }

    /**
     * These wrappers pass a null ui, which takes the toast path, and differ only in the request
     * type that chooses the wording.
     */
    public void showSendError(Throwable error) {
        showGeneralDataError(null, RequestType.SEND_DATA, null, null, error);
    }

    public void showDataError(Throwable error) {
        showGeneralDataError(null, RequestType.GET_DATA, null, null, error);
    }

    public void showErrorNoRequest(Throwable error) {
        showGeneralDataError(null, null, null, null, error);
    }

    public void showDefaultDataError() {
        showGeneralDataError(null, RequestType.GET_DATA, null, null, null);
    }

    @Override
    public void onItemClick(int id) {
        // Closes the drawer first, then maps the menu id to its screen; ids not listed are
        // ignored. Both calendar ids open the calendar products.
        closeDrawer();
        if (id == LupaGroupResourceIds.menuProjects) {
            getScreenManager().showHome();
        } else if (id == LupaGroupResourceIds.menuAccount) {
            getScreenManager().showFamily();
        } else if (id == LupaGroupResourceIds.menuLogin) {
            getScreenManager().showLogin(false, null);
        } else if (id == LupaGroupResourceIds.menuLogout) {
            logout();
        } else if (id == LupaGroupResourceIds.menuSettings) {
            getScreenManager().showSettings();
        } else if (id == LupaGroupResourceIds.menuContact) {
            getScreenManager().showHelp();
        } else if (id == LupaGroupResourceIds.menuTerms) {
            getScreenManager().showAbout();
        } else if (id == LupaGroupResourceIds.menuBooksPriceList) {
            getScreenManager().showProducts(ProductType.ALBUM);
        } else if (id == LupaGroupResourceIds.menuHaggadotPriceList) {
            getScreenManager().showProducts(ProductType.HAGGADAH);
        } else if (id == LupaGroupResourceIds.menuMosaicPriceList) {
            getScreenManager().showProducts(ProductType.MOSAIC);
        } else if (id == LupaGroupResourceIds.menuCalendar || id == LupaGroupResourceIds.menuCalendarsPriceList) {
            getScreenManager().showProducts(ProductType.CALENDAR);
        } else if (id == LupaGroupResourceIds.menuTilesPriceList) {
            getScreenManager().showProducts(ProductType.TILE);
        } else if (id == LupaGroupResourceIds.menuOrderList) {
            getScreenManager().showOrders(false, false);
        } else if (id == LupaGroupResourceIds.menuBasket) {
            FlowGoBasket flowGoBasket = new FlowGoBasket(getScreenManager().getFlowContext(), null);
            flowGoBasket.start();
        } else if (id == LupaGroupResourceIds.menuInfo) {
            new InAppInfoDialog(this).show();
        } else if (id == LupaGroupResourceIds.menuCoupons) {
            getScreenManager().showCoupons();
        } else if (id == LupaGroupResourceIds.menuDebug) {
            // With the debug-menu setting on, the emergency menu opens; otherwise logs are sent
            // without any UI first.
            if (getLupaApplication().getSettings().debugMenuEnabled.getValue()) {
                getScreenManager().showEmergencyMenu();
            } else {
                LogSendFragment.sendLogWithNoInitialUi(this);
            }
        } else if (id == LupaGroupResourceIds.menuUpload) {
            getScreenManager().showUploadImages(new ArrayList<>());
        }
    }

    /**
     * Shown on the main container for Snackbar.LENGTH_SHORT.
     */
    private void showIndefiniteSnackbar(String message) {
        showSnackbar(LupaGroupResourceIds.mainContainer, message, Snackbar.LENGTH_SHORT);
    }

    public void showSnackbarDefault(int containerView, String message) {
        showSnackbar(containerView, message, Snackbar.LENGTH_LONG);
    }

    public void showIndefiniteSnackbarAt(int test, String message) {
        showSnackbar(test, message, Snackbar.LENGTH_SHORT);
    }

    /**
     * Adds the snackbarMargin dimension to each existing margin, so a 0px left margin with a 16px
     * dimension becomes 16px. It also sets the text to 19dp and applies the snackbar background.
     * The id must find a view in this activity, since Snackbar.make needs a parent view.
     */
    public void showSnackbar(int test, String message, int length) {
        Snackbar snackbar = Snackbar.make(findViewById(test),
                message, length);
        int margin = getResources().getDimensionPixelSize(DimenIds.snackbarMargin);
        View tag = snackbar.getView();
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) tag.getLayoutParams();
        params.setMargins(params.leftMargin + margin,
                params.topMargin + margin,
                params.rightMargin + margin,
                params.bottomMargin + margin);
        TextView text = tag.findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19.0f);

        tag.setLayoutParams(params);
        tag.setBackground(getDrawable(DrawableIds.snackbarBackground));
        snackbar.show();
    }

    /**
     * Long snackbar on the main container, used for upload and push messages.
     */
    public void showShortMessage(String message) {
        showSnackbar(LupaGroupResourceIds.mainContainer, message, Snackbar.LENGTH_LONG);
    }

    /**
     * The listener unregisters itself the first time it is called with lowMem set to true, then
     * restarts uploads and the basket count. A call with false leaves it registered and does
     * nothing. The connectivity broadcast or the network state worker calls it.
     */
    public final void registerPendingCallback() {
        // An older listener is removed first, so only the newest one is registered with the
        // application.
        if (pendingCallback != null) {
            getLupaApplication().removeListener(pendingCallback);
        }
        pendingCallback = new LowMemoryListener() {
            @Override
            public void onStateChanged(boolean lowMem) {
                if (lowMem) {
                    LupaApplication application = getLupaApplication();
                    // The anonymous class reaches the activity's field through the static helpers.
                    // After unregistering, it restarts uploads and the basket count.
                    application.removeListener(getPendingCallbackOf(MainActivity.this));
                    setPendingCallback(MainActivity.this, null);
                    application.getProtocol().startUpload();
                    startBasketIfNeeded();
                }
            }
        };
        getLupaApplication().addListener(pendingCallback);
        getLupaApplication().scheduleNetworkStateWorker();
    }

    /**
     * Logs only when the state changes; blocking also drops queued input events.
     */
    public void setBlockAllClicks(boolean block) {
        if (block != blockClickLayout.getClickDisabled()) {
            Loggy.info(TAG, "blockAllClicks: " + block);
        }
        blockClickLayout.setClickDisabled(block);
        if (block) {
            cancelPendingInput();
        }
    }

    public boolean isHebrew() {
        return "he".equals(getLanguageCode());
    }

    public String getLanguageCode() {
        Locale locale = getLocale();
        String lang = locale.getLanguage();
        // Java reports Hebrew with the legacy code iw on some runtimes; mapping it to he lets
        // isHebrew work either way.
        lang = lang.equals("iw") ? "he" : lang;
        return lang;
    }

    public Locale getLocale() {
        // Takes the first, highest-priority locale of the current configuration.
        LocaleList localeList = getResources().getConfiguration().getLocales();
        return localeList.get(0);
    }

    /** Screens of at least 600dp on their short side get the tablet layouts. */
    public boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns the basket-hidden setting.
     */
    public boolean isSettingEnabled() {
        return getLupaApplication().getSettings().isBasketHidden();
    }

    public ImageCache getAppServices() {
        return getLupaApplication().getAppComponent();
    }

    /**
     * The cast requires the application class to be LupaApplication; the getters below all go
     * through it.
     */
    public LupaApplication getLupaApplication() {
        return (LupaApplication) getApplication();
    }

    public CacheStore getCacheStore() {
        return getLupaApplication().getPageSource();
    }

    public LupaSessionHelper getDataStore() {
        return getLupaApplication().getSessionHelper();
    }

    /**
     * Opens this package's system detail settings in a new task, kept out of history and the
     * recents list; any failure to launch is logged and ignored.
     */
    public void openAppSettings() {
        try {
            String packageName = getPackageName();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.fromParts("package", packageName, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (Exception e) {
            Loggy.debugThrowable(TAG, "showAppSettings: failed with exception", e);
        }
    }

    /**
     * Each round removes the opening marker, finds the closing one in the shortened text and
     * removes that too, so the recorded indices already refer to the marker-free text. Writing the
     * marker as M, xMabMy gives indices 1 and 3, the text xaby and a bold ab. An unpaired marker
     * stops the loop and stays in the text.
     */
    public SpannableString applyBoldMarkup(String text) {
        int indexOfMarker;
        ArrayList<Integer> indices = new ArrayList<>();
        String convertedText = text;
        indexOfMarker = convertedText.indexOf(boldMarker.charValue());
        // each pair of markers encloses a bold range; markers are removed from the text
        while (indexOfMarker != -1) {
            // The marker is escaped because replaceFirst takes a regular expression.
            String indexRemovedText = convertedText.replaceFirst("\\" + boldMarker, "");
            int endOfTag = indexRemovedText.indexOf(boldMarker.charValue());
            if (endOfTag == -1) {
                break;
            } else {
                indices.add(indexOfMarker);
                indices.add(endOfTag);
                convertedText = indexRemovedText.replaceFirst("\\" + boldMarker, "");
                indexOfMarker = convertedText.indexOf(boldMarker.charValue());
            }
        }
        SpannableString result = new SpannableString(convertedText);
        // Indices come in begin and end pairs. The spans are EXCLUSIVE_EXCLUSIVE, so text inserted
        // at either edge stays plain.
        for (int index = 0; index < indices.size() / 2; index++) {
            int begin = indices.get(index * 2);
            int end = indices.get(index * 2 + 1);
            result.setSpan(new StyleSpan(Typeface.BOLD), begin, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    public final void notifyRefreshListeners() {
        // Counts an album reload on the application first, then calls each refresh listener in
        // registration order.
        getLupaApplication().incrementAlbumReloads();
        ArrayList<RefreshListener> listeners = refreshListeners;
        int size = listeners.size();
        for (int index = 0; index < size; index++) {
            listeners.get(index).onRefresh();
        }
    }

    /**
     * Approve leads to sendFriendRequest and decline to declineFriendRequest. The message is
     * passed as the dialog title, with no separate message text.
     */
    public final void confirmFriendRequest(CharSequence message, String albumAccessToken, String friendToken) {
        ActionCallback approve = new ActionCallback() {
            @Override
            public void onConfirm() {
                sendFriendRequest(albumAccessToken, friendToken);
            }
        };
        ActionCallback decline = new ActionCallback() {
            @Override
            public void onConfirm() {
                declineFriendRequest(albumAccessToken, friendToken);
            }
        };
        showConfirmDialog(message, null, getString(StringIds2.friendRequestApprove), getString(StringIds2.friendRequestDecline), approve, decline);
    }

    /**
     * Replaces only the first occurrence of marker, and returns the same instance if it is absent.
     * For example, replacing %1$s in Hi %1$s with X gives Hi X; spans before the marker stay put
     * and later ones shift by the change in length.
     */
    public SpannableString replaceInSpannable(SpannableString text, String marker, String value) {
        int index = text.toString().indexOf(marker);
        if (index != -1) {
            SpannableStringBuilder res = SpannableStringBuilder.valueOf(text);
            res.replace(index, index + marker.length(), value);
            return SpannableString.valueOf(res);
        }
        return text;
    }

    public void updateUserInfo(String firstName, String lastName, String email, boolean fromProfile) {
        LupaApplication application = getLupaApplication();
        AppSettings settings = application.getSettings();
        // Anonymous users are ignored. Each field is compared with null-safe equality and only
        // changed ones are written; the menu refresh and analytics update run once, and only if
        // something changed.
        if (!settings.isAnonymousUser()) {
            boolean changed = false;
            if (!TextUtils.equals(firstName, settings.getUserName())) {
                settings.setUserName(firstName);
                changed = true;
            }
            if (!TextUtils.equals(lastName, settings.getUserLastName())) {
                settings.setUserLastName(lastName);
                changed = true;
            }
            if (!TextUtils.equals(email, settings.getUserEmail())) {
                settings.setUserEmail(email);
                changed = true;
            }
            if (changed) {
                refreshMenu();
                application.getAnalytics2().updateUserDetails(email, firstName, lastName, null);
            }
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        ((LupaApplication) getBaseContext().getApplicationContext()).applyLocale(configuration);
        // The application's locale goes into the override configuration before super applies it,
        // so this activity's resources use that locale.
        super.applyOverrideConfiguration(configuration);
    }

    @Override
    public void attachBaseContext(Context context) {
        // The application wraps the base context before it is attached, so everything this
        // activity loads goes through the wrapped context.
        super.attachBaseContext(((LupaApplication) context.getApplicationContext()).wrapContext(context));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked, and every event is still passed to super, so the touch also
        // reaches its target after the keyboard hides.
        if (event.getAction() == MotionEvent.ACTION_DOWN && !touchSuspended) {
            View currentFocus = getCurrentFocus();
            if (currentFocus instanceof EditText) {
                Rect rect = new Rect();
                currentFocus.getGlobalVisibleRect(rect);
                // a touch outside the focused field hides the keyboard
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    currentFocus.clearFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // With clicks allowed, an open drawer closes first and then the screen manager may consume
        // back. Otherwise, including while clicks are blocked, the default back handling runs.
        if (isClickAllowed()) {
            if (isDrawerOpen()) {
                closeDrawer();
                return;
            }
            if (getScreenManager().handleBackPressed()) {
                return;
            }
        } else {
            Loggy.info(TAG, "onBackPressed BLOCKED");
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Applies the locale and also pushes the configuration into the application context's
        // resources, so views built from that context match; the drawer closes on every change.
        getLupaApplication().applyLocale(configuration);
        Resources resources = getApplicationContext().getResources();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        closeDrawer();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The upload queue is restored before the screens are: a calendar's gallery reads it as it is made.
        uploadQueue = new CalendarStorage();
        if (bundle != null) {
            uploadQueue.restoreFromBundle(bundle);
        }
        super.onCreate(bundle);
        if (!isTaskRoot()) {
            Loggy.info(TAG, "Launch from the second activity.");
        }
        // Each lifecycle step adds an entry to the application's event log.
        getLupaApplication().getEventLog().add("MainActivity - onCreate");
        getLupaApplication().getAnalytics2().trackActivityStart(this);
        // The listener lists exist from here on; the protocol and media source register this
        // activity only after the layout is set.
        uploadImageListeners = new ArrayList<>();
        uploadQueueListeners = new ArrayList<>();
        refreshListeners = new ArrayList<>();
        LupaApplication application = (LupaApplication) getApplication();
        application.getActivityTracker().register(this);
        setContentView(LayoutIds.activityMain);
        // The menu fragment is declared in the layout and found by id; menuView is the same
        // container and serves as the drawer view.
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(LupaGroupResourceIds.menuFragment);
        menuFragment.setListener(this);
        menuView = findViewById(LupaGroupResourceIds.menuFragment);
        drawerLayout = findViewById(LupaGroupResourceIds.drawerLayout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerStateChanged(int state) {
            }

            @Override
            public void onDrawerSlide(View view, float offset) {
                // content follows the sliding drawer
                float direction = isRtl() ? -1.0f : 1.0f;
                // With a drawer 300px wide at half open (offset 0.5), the content moves 150px
                // right, or 150px left in a right-to-left layout.
                getDrawerLayoutOf(MainActivity.this).getChildAt(0).setTranslationX(direction * offset * view.getWidth());
            }
        });
        // The main container is both the click-block layout and the usual snackbar parent.
        blockClickLayout = findViewById(LupaGroupResourceIds.mainContainer);
        LupaGroupaProtocol protocol = application.getProtocol();
        protocol.addUploadListener(this);
        protocol.addPushListener(this);
        application.getMediaSource().setListener(this);
        productApi = isHebrew() ? new AltPluralFormatter() : new DefaultPluralFormatter();
        ScreenManager manager = getScreenManager();
        // A fresh start deletes the old storage directories, shows the splash screen and handles
        // the launch intent and any app link. A restored start reloads the redirect and screen
        // state from the bundle instead.
        if (bundle == null) {
            String path = Environment.getExternalStorageDirectory().getPath();
            String separator = File.separator;
            String legacyDir = path + separator + "groupa2";
            application.getStorageCleaner().deleteDirectory(legacyDir);
            String imageCacheDir = getCacheDir().getPath() + separator + "uil-images";
            application.getStorageCleaner().deleteDirectory(imageCacheDir);
            // The first-run flag is cleared on the first fresh start.
            if (application.isFirstRun()) {
                application.setFirstRun(false);
            }
            manager.showSplash();
            Intent intent = getIntent();
            getDeepLink().onInitialIntent(intent);
            // Deferred app-link data arrives on a callback; a non-null target URI is handed to the
            // deep link on the UI thread.
            AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData != null) {
                        Uri targetUri = appLinkData.getTargetUri();
                        if (targetUri != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getDeepLink().onNewUri(targetUri);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // The sign-in redirect saved in onSaveInstanceState is read back before the screen
            // state is restored.
            pendingRedirect = (LoginRedirect) bundle.getSerializable("SAVE_GOOGLE_LOGIN_REDIRECT");
            manager.restoreState(bundle);
            manager.onStateRestored();
        }
        // The two auth flows get request codes offset from one shared resource base, which keeps
        // them distinct.
        int requestCodeBase = getResources().getInteger(IntegerIds.requestCodeBase);
        appAuth = new AppAuth(this, requestCodeBase + 100);
        appAuth.setConfig(application.getAuthConfig());
        secondaryAuth = new InstagramAppAuth(this, requestCodeBase + 102);
        secondaryAuth.setConfig(application.getInstagramConfig());
        initFcmMessaging();
        // Google sign-in asks for an email and an ID token for the server client id;
        // handleSignInResult sends that ID token to startExternalLogin.
        GoogleSignInOptions.Builder optionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        optionsBuilder.requestEmail();
        optionsBuilder.requestIdToken(getString(StringIds2.googleServerClientId));
        signInClient = GoogleSignIn.getClient(this, optionsBuilder.build());
        startBasketIfNeeded();
        getLupaApplication().getAnalytics2().registerConversionListener(this, getDeepLink());
        // Marks the FCM token undelivered on every creation, so when the token fetch started above
        // succeeds it is sent again, provided a user token exists.
        application.getSettings().setDeviceTokenDelivered(false);
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate registered (the analytics listener, protocol listeners, pending
        // callback and result launcher) and dismisses any dialog before the application is told.
        LupaApplication application = (LupaApplication) getApplication();
        application.getAnalytics2().unregisterConversionListener();
        dismissCustomDialog();
        LupaGroupaProtocol protocol = application.getProtocol();
        protocol.removeUploadListener(this);
        protocol.removePushListener(this);
        if (pendingCallback != null) {
            application.removeListener(pendingCallback);
            pendingCallback = null;
        }
        signInLauncher.unregister();
        application.getEventLog().add("MainActivity - onDestroy");
        application.onMainActivityDestroyed();
        application.getAnalytics2().trackActivityStart(null);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Loggy.debug(TAG, "onNewIntent " + intent.toString());
        getLupaApplication().getEventLog().add("MainActivity - onNewIntent");
        // Each auth handler is tried in turn, and the first that accepts the intent stops the
        // chain; only an intent that neither claims goes to deep-link handling.
        if (!secondaryAuth.handleAuthResponse(intent) && !appAuth.handleAuthResponse(intent)) {
            getDeepLink().onNewIntent(intent);
        }
    }

    @Override
    public void onPause() {
        getLupaApplication().getEventLog().add("MainActivity - onPause");
        // Every request is disposed, so no request callback reaches the UI while paused; a logout
        // in flight still finishes locally through its doFinally.
        cancelUploadRequest();
        cancelExternalLogin();
        cancelBasketRequest();
        cancelFriendListRequest();
        cancelFriendRequest();
        cancelDeclineRequest();
        cancelAlbumAccessRequest();
        cancelAlbumRequest();
        cancelCheckProducts();
        cancelDeviceTokenUpdate();
        cancelLogout();
        cancelCheckBookExists();
        cancelHaggadahRequest();
        getLupaApplication().getProtocol().removeLoginListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LupaApplication application = getLupaApplication();
        application.getEventLog().add("MainActivity - onResume");
        // The login listener that onPause removed is added back here.
        application.getProtocol().addLoginListener(this);
        refreshMenu();
        areNotificationsEnabled();
        try {
            // An IllegalStateException from starting uploads leads to one retry 500 ms later, if
            // the activity is still alive; a second failure is only logged.
            application.getProtocol().startUpload();
        } catch (IllegalStateException e) {
            Loggy.errorThrowable(TAG, "fail to start service", e);
            // retry a bit later
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        LupaApplication lupaApplication = getLupaApplication();
                        if (lupaApplication != null) {
                            try {
                                lupaApplication.getProtocol().startUpload();
                            } catch (IllegalStateException e2) {
                                Loggy.errorThrowable(TAG, "fail to start service 2", e2);
                            }
                        }
                    }
                }
            }, 500L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the screen state, the calendar queue and the sign-in redirect, and cancels queued
        // input. With the debug setting on, the bundle's size is logged.
        super.onSaveInstanceState(bundle);
        getLupaApplication().getEventLog().add("MainActivity - onSaveInstanceState");
        getScreenManager().saveState(bundle);
        uploadQueue.saveToBundle(bundle);
        bundle.putSerializable("SAVE_GOOGLE_LOGIN_REDIRECT", pendingRedirect);
        cancelPendingInput();
        if (getLupaApplication().getSettings().debugStatesizeEnabled.resolveEnabled()) {
            BundleLogger.logSize(bundle, "MainActivity.onSaveInstanceState");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getLupaApplication().getEventLog().add("MainActivity - onStart");
    }

    /**
     * Screens restored by onCreate have set up their bars already: the bar is let go while the
     * activity's title (the app's name) is written, and taken again as the screen resumes.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        setSupportActionBar(null);
        super.onPostCreate(bundle);
    }

    @Override
    public void onStop() {
        getLupaApplication().getEventLog().add("MainActivity - onStop");
        super.onStop();
    }

    /**
     * Forwards the launcher's task to the instance handler.
     */
    public static void handleSignInTask(MainActivity mainActivity, Task task) {
        mainActivity.handleSignInResult(task);
    }

    /**
     * These static accessors let the pending callback read and clear the field of the activity
     * that registered it.
     */
    public static LowMemoryListener getPendingCallbackOf(MainActivity mainActivity) {
        return mainActivity.pendingCallback;
    }

    public static void setPendingCallback(MainActivity mainActivity, LowMemoryListener lowMemoryListener) {
        mainActivity.pendingCallback = lowMemoryListener;
    }

    /**
     * Used by the drawer slide listener to reach the drawer's first child, the content.
     */
    public static DrawerLayout getDrawerLayoutOf(MainActivity mainActivity) {
        return mainActivity.drawerLayout;
    }

    /**
     * Entries of the debug emergency menu, each with its display text.
     */
    public enum EmergencyMenu {
        APP_VERSION("App Version"),
        CUSTOM_VERSION_RESET("Reset Custom App Version"),
        CUSTOM_VERSION_SET("Custom App Version"),
        GO_ANONYMOUS("Go Anonymous"),
        PROFILE_FLOW("Profile Flow"),
        SHARE_LOG("Share Logs"),
        SHOW_FACEBOOK("Show Facebook"),
        SWITCH_ENV("Switch To"),
        SKIP_CUSTOM_ERR("Close Custom Err"),
        SKIP_SPLASH("Proceed"),
        TOKEN_INFO("Token Info"),
        UPLOAD_LOG("Upload Logs");

        public final String text;

        private EmergencyMenu(String text) {
            this.text = text;
        }

        /**
         * Returns a new array on each call, so callers may change it; the order matches the
         * declaration order.
         */
        public static EmergencyMenu[] getAllItems() {
            return new EmergencyMenu[]{
                    APP_VERSION,
                    CUSTOM_VERSION_RESET,
                    CUSTOM_VERSION_SET,
                    GO_ANONYMOUS,
                    PROFILE_FLOW,
                    SHARE_LOG,
                    SHOW_FACEBOOK,
                    SWITCH_ENV,
                    SKIP_CUSTOM_ERR,
                    SKIP_SPLASH,
                    TOKEN_INFO,
                    UPLOAD_LOG,
            };
        }

    }

    /**
     * Called through notifyRefreshListeners after friend changes, pushes and album saves.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Receives each uploaded image with its album token from onUploadResult.
     */
    public interface UploadImageListener {
        void onImageUploaded(String albumToken, AlbumImage image);
    }

    /**
     * Called after the upload queue size changes, once the options menu has been redrawn.
     */
    public interface UploadQueueListener {
        void onQueueSizeChanged();
    }

    // FlowAlbumAddImage: writes the settings' pending preference edits to disk now
    public void saveSettings() {
        getLupaApplication().getSettings().prefs.edit().commit();
    }

    // gallery.InstagramGalleryFragment: the signed-in Instagram account of the gallery
    private il.co.eltevik.instagram.InstagramManager instagramManager;

    /**
     * Created once per activity on first use, with the app settings.
     */
    public il.co.eltevik.instagram.InstagramManager getInstagramManager() {
        if (instagramManager == null) {
            instagramManager = new il.co.eltevik.instagram.InstagramManager(this, getLupaApplication().getSettings());
        }
        return instagramManager;
    }

    // DensityListFragment: whether the density list shows the highlighted (single quad) density art;
    // the "highlight_density" setting, off unless set
    public boolean isHighlightDensity() {
        return getLupaApplication().getSettings().readBooleanValue("highlight_density", false);
    }

    // ThemesFragment: whether the design bar shows the designs' cover preview art; the
    // "cover_preview_enabled" setting, off unless set
    public boolean isCoverPreviewEnabled() {
        return getLupaApplication().getSettings().readBooleanValue("cover_preview_enabled", false);
    }

    // FlowAlbumEdit, FlowAlbumEditCover: the albums changed by a save in this run
    public final AlbumListChanges albumList = new AlbumListChanges();

    public AlbumListChanges getAlbumList() {
        return albumList;
    }

    /**
     * An inner class, so that touchAlbum can call the activity's notifyRefreshListeners.
     */
    public class AlbumListChanges {
        /**
         * Keeps insertion order and stores an album id once, however often that album is saved.
         */
        public final java.util.LinkedHashSet<String> touchedAlbums = new java.util.LinkedHashSet<>();

        // A saved album is remembered as changed, and the screens listening for refreshes reload.
        public void touchAlbum(String albumId) {
            // Listeners are notified on every save, even for an album that is already in the set.
            touchedAlbums.add(albumId);
            notifyRefreshListeners();
        }
    }
}
