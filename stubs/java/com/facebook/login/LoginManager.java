package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (the SDK is not served): only the members the app
 * calls. As the SDK does, logIn starts Facebook's login activity for a result through the
 * activity's result registry and hands that result to the callback registered on the
 * CallbackManager. The login activity itself can't be had: the intent below names it, and whoever
 * answers it (a test's stand-in) returns RESULT_OK with EXTRA_ACCESS_TOKEN, RESULT_CANCELED, or
 * EXTRA_ERROR. Where nothing answers the intent the callback gets onError.
 */
public class LoginManager {
    /** The intent logIn starts (the SDK's FacebookActivity). */
    public static final String ACTION_LOGIN = "com.facebook.FacebookActivity.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";
    static final int REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) callbackManager).callback = callback;
    }

    public void logIn(Fragment fragment, CallbackManager callbackManager, Collection<String> permissions) {
        Callbacks callbacks = (Callbacks) callbackManager;
        Activity activity = fragment.requireActivity();
        ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = fragment.requireActivity().getActivityResultRegistry().register("facebook_login",
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher[0].unregister();
                    callbacks.onActivityResult(REQUEST_CODE, result.getResultCode(), result.getData());
                });
        Intent intent = new Intent(ACTION_LOGIN).setPackage(activity.getPackageName())
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        try {
            launcher[0].launch(intent);
        } catch (ActivityNotFoundException e) {
            launcher[0].unregister();
            callbacks.deliverError("no Facebook login here");
        }
    }

    public void logOut() {
    }

    /** The CallbackManager's routing: the login's result to the registered callback. */
    public static final class Callbacks implements CallbackManager {
        FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return false;
            }
            String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
            String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
            if (resultCode == Activity.RESULT_OK && token != null) {
                callback.onSuccess(new LoginResult(new AccessToken(token)));
            } else if (error != null) {
                deliverError(error);
            } else {
                callback.onCancel();
            }
            return true;
        }

        void deliverError(String message) {
            if (callback != null) {
                callback.onError(new FacebookException(message));
            }
        }
    }
}
