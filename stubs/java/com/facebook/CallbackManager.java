package com.facebook;

/**
 * Stand-in for the Facebook SDK's CallbackManager (the SDK is not served): only the members the app
 * calls. It routes nothing, since the stand-in LoginManager never opens a Facebook login.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
