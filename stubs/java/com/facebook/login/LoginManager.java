package com.facebook.login;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (the SDK is not served): only the members the app
 * calls. There is no Facebook app or server here, so logIn opens nothing and no result arrives.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
    }

    public void logIn(Fragment fragment, CallbackManager callbackManager, Collection<String> permissions) {
    }

    public void logOut() {
    }
}
