/*
 * Stand-in for the Facebook SDK's AppEventsLogger (com.facebook.android:facebook-core), an analytics
 * SDK this build does not carry. Called members only; events go nowhere: each is written as a line to
 * the logger's `calls` ("logEvent fb_mobile_purchase {...}"), so a test can see what the app handed over.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger {

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Application application) {
    }

    public void logEvent(String eventName, Bundle parameters) {
        calls.add("logEvent " + eventName + " " + text(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        calls.add("logPurchase " + purchaseAmount + " " + currency + " " + text(parameters));
    }

    private static String text(Bundle parameters) {
        TreeMap<String, Object> values = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                values.put(key, parameters.get(key));
            }
        }
        return values.toString();
    }
}
