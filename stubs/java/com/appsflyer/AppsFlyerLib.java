// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk), which this build does not link:
// attribution is an outside service. It sends nothing anywhere; a registered conversion listener
// is held but never called, as for an install without attribution data. Each call is written as a
// line to `calls` ("logEvent Login {Email=...}"), so a test can see what the app handed over.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;

    private AppsFlyerConversionListener conversionListener;

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        calls.add("init " + devKey);
        return this;
    }

    public void start(Application application) {
        calls.add("start");
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        calls.add("logEvent " + eventName + " " + (eventValues == null ? "{}" : new TreeMap<>(eventValues)));
    }

    public void registerConversionListener(Activity activity, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void unregisterConversionListener() {
        conversionListener = null;
    }

    public void updateServerUninstallToken(Context context, String token) {
        calls.add("updateServerUninstallToken " + token);
    }
}
