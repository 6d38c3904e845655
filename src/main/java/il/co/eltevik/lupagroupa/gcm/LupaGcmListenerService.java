/*
 * Receives push messages and routes each one by the first matching key in its data bundle. Bundles
 * with "ll" go to the Localytics superclass handler, uninstall-tracking and "af" pushes are
 * dropped, and "lupa" pushes become a system notification. For a "lupa" push, onMessageReceived
 * pulls an optional deeplink from the JSON payload and the text from "message". showNotification
 * then builds an intent that opens either the deeplink or MainActivity.
 */
package il.co.eltevik.lupagroupa.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.localytics.android.GcmListenerService;

import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LupaGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d("LupaGcmListenerService", "onMessageReceived " + from + " -- " + data);

        // Keys are checked in this order, so a bundle carrying several of them is handled by the
        // first match only.
        if (data.containsKey("ll")) {

            super.onMessageReceived(from, data);

        } else if (data.containsKey("localyticsUninstallTrackingPush")) {

            Log.v("LupaGcmListenerService", "Ignore push since it's uninstall tracking");

        } else if (data.containsKey("af")) {

            Log.v("LupaGcmListenerService", "AppsFlyer message - ignore");

        } else if (data.containsKey("lupa")) {

            // Starts empty so that a payload that fails to parse, or lacks a "deeplink" field (get
            // throws JSONException), still yields a notification that opens the main screen.
            String deeplink = "";
            String json = data.getString("lupa");
            try {
                JSONObject jsonObject = new JSONObject(json);
                deeplink = jsonObject.get("deeplink").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("LupaGcmListenerService", "Error in parsing deeplink json object");
            }
            String message = data.getString("message");

            // A null or empty message drops the push even when a deeplink was read.
            if (TextUtils.isEmpty(message)) {

                Log.v("LupaGcmListenerService", "Ignore push since it doesn't have message");

            } else {

                Log.d("LupaGcmListenerService", "From: " + from);
                Log.d("LupaGcmListenerService", "Message: " + message);
                Log.v("LupaGcmListenerService", "Deeplink: " + deeplink);

                showNotification(message, deeplink);

            }

        } else {

            Log.w("LupaGcmListenerService", "No lupa push object found");
            Log.d("LupaGcmListenerService", "From: " + from);

        }

    }

    private void showNotification(String message, String deeplink) {

        Intent intent;

        // An empty deeplink, from a parse failure or none being sent, makes the notification open
        // MainActivity directly.
        if (deeplink.isEmpty()) {

            intent = new Intent(this, MainActivity.class);

        } else {

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

        }

        // FLAG_ACTIVITY_CLEAR_TOP makes a running instance of the target activity receive the
        // intent, with the activities above it closed, rather than stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras
        // instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);

        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is fixed at 1, each new notification replaces the one still showing
        // instead of adding another.
        notificationManager.notify(1, notificationBuilder.build());
    }

}
