// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not on Maven Central),
// which this build does not link. Nothing is sent anywhere: log lines, user ids and exceptions are
// written as lines to `calls` ("log ...", "setUserId ..."), so a test can see what the app handed over.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        calls.add("log " + message);
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String identifier) {
        calls.add("setUserId " + identifier);
    }

    public void recordException(Throwable throwable) {
        calls.add("recordException " + throwable);
    }
}
