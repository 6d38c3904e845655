// Stand-in for the CleverTap SDK (com.clevertap.android:clevertap-android-sdk), which this build does
// not link. It sends nothing anywhere; pushed events and profile values are dropped.
package com.clevertap.android.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CleverTapAPI {
    private static CleverTapAPI instance;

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
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
    }

    public void pushChargedEvent(HashMap<String, Object> chargeDetails, ArrayList<HashMap<String, Object>> items) {
    }

    public void onUserLogin(Map<String, Object> profile) {
    }

    public void pushProfile(Map<String, Object> profile) {
    }

    public void pushFcmRegistrationId(String fcmId, boolean register) {
    }

    public String getCleverTapID() {
        return null;
    }
}
