// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not on Maven Central),
// which this build does not link. Nothing is sent anywhere: each call is written as a line to `calls`
// ("logEvent login {method=Lupa}", "setUserId 7", ...), so a test can see what the app handed over.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static String text(Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        return values.toString();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        calls.add("setAnalyticsCollectionEnabled " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        calls.add("logEvent " + name + " " + text(params));
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        calls.add("setCurrentScreen " + screenName);
    }

    public void setUserId(String id) {
        calls.add("setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        calls.add("setUserProperty " + name + "=" + value);
    }
}
