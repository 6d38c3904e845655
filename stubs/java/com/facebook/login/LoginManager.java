// Stand-in for the Facebook SDK's LoginManager (com.facebook.android:facebook-login), which this
// build does not link. Nobody is ever logged in through it, so logging out has nothing to clear.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
