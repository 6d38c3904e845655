// Stand-in for the AppsFlyer SDK (com.appsflyer:af-android-sdk), which this build does not link:
// attribution is an outside service. It sends nothing anywhere; a registered conversion listener
// is held but never called, as for an install without attribution data.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static AppsFlyerLib instance;

    private AppsFlyerConversionListener conversionListener;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        return this;
    }

    public void start(Application application) {
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public void registerConversionListener(Activity activity, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void unregisterConversionListener() {
        conversionListener = null;
    }

    public void updateServerUninstallToken(Context context, String token) {
    }
}
