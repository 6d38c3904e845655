// Stand-in for the CleverTap SDK (com.clevertap.android:clevertap-android-sdk), which this build does
// not link. It sends nothing anywhere: each call is written as a line to `calls` ("pushEvent user_login
// {method=Lupa}", "onUserLogin {...}"), so a test can see what the app handed over. It has no device id.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CleverTapAPI {
    private static CleverTapAPI instance;

    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static String text(Map<String, Object> values) {
        return values == null ? "{}" : new TreeMap<>(values).toString();
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (instance == null) {
            instance = new CleverTapAPI();
        }
        return instance;
    }

    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
                                                 String channelDescription, int importance, boolean showBadge) {
    }

    public static void createNotification(Context context, Bundle extras) {
    }

    public void enableDeviceNetworkInfoReporting(boolean value) {
    }

    public void recordScreen(String screenName) {
        calls.add("recordScreen " + screenName);
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        calls.add("pushEvent " + eventName + " " + text(eventActions));
    }

    public void pushChargedEvent(HashMap<String, Object> chargeDetails, ArrayList<HashMap<String, Object>> items) {
        calls.add("pushChargedEvent " + text(chargeDetails) + " " + items);
    }

    public void onUserLogin(Map<String, Object> profile) {
        calls.add("onUserLogin " + text(profile));
    }

    public void pushProfile(Map<String, Object> profile) {
        calls.add("pushProfile " + text(profile));
    }

    public void pushFcmRegistrationId(String fcmId, boolean register) {
        calls.add("pushFcmRegistrationId " + fcmId + " " + register);
    }

    public String getCleverTapID() {
        return null;
    }
}
