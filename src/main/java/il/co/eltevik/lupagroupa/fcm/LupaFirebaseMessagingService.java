/*
 * Receives Firebase push messages and new registration tokens and sends them on inside the app
 * with LocalBroadcastManager. onMessageReceived drops messages marked "af" and hands "wzrk_pn"
 * messages to CleverTap. Messages with a "lupa" JSON string have five fields read from that
 * string. A notification is shown when message text is present, and the fields are broadcast in
 * either case. onNewToken broadcasts each new token under its own action.
 */
package il.co.eltevik.lupagroupa.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds2;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LupaFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "LupaFirebaseMsgService";

    /**
     * The broadcast stays inside this process; receivers read the token from the
     * BROADCAST_EXTRA_NEW_TOKEN extra.
     */
    public final void broadcastToken(Context context, String token) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("BROADCAST_ACTION_LUPA_FCM_TOKEN_UPDATED");
        intent.putExtra("BROADCAST_EXTRA_NEW_TOKEN", token);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Any value may be null when its key was missing from the push JSON; onMessageReceived passes
     * the JSON's event_name as albumName.
     */
    public final void broadcastPushReceived(Context context, String actionName, String eventToken, String masterName, String albumName) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent();
        intent.setAction("BROADCAST_ACTION_LUPA_PUSH_RECEIVED");
        intent.putExtra("BROADCAST_EXTRA_ACTION", actionName);
        intent.putExtra("BROADCAST_EXTRA_EVENT_TOKEN", eventToken);
        intent.putExtra("BROADCAST_EXTRA_MASTER_NAME", masterName);
        intent.putExtra("BROADCAST_EXTRA_ALBUM_NAME", albumName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * deeplink must not be null. An empty link opens MainActivity, and any other link becomes an
     * ACTION_VIEW intent with BROWSABLE and DEFAULT categories, so any activity whose intent
     * filter matches the URI can receive it.
     */
    public final void showNotification(Context ctx, String message, String deeplink) {
        Intent intent;
        if (deeplink.isEmpty()){
            intent = new Intent(ctx, MainActivity.class);
        }else{
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(deeplink));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Android 12 and later require a mutability flag; request code 0 with FLAG_UPDATE_CURRENT
        // updates an existing matching PendingIntent instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android 8.0 and later, the notification appears only if a channel with id "default"
        // has been registered.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, "default")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(ctx.getString(StringIds2.notificationTitle))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService( Context.NOTIFICATION_SERVICE );
        // The fixed id 1 means each new push notification replaces the one shown before.
        notificationManager.notify(1, mBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final RemoteMessage.Notification notification = remoteMessage.getNotification();
        final Map<String, String> payload = remoteMessage.getData();
        final String from = remoteMessage.getFrom();

        Loggy.debug(TAG, "onMessageReceived " + from + " -- " + payload);
        // This check comes first, so payloads carrying "af" are never shown or broadcast, even if
        // they also contain a "lupa" key.
        if (payload.containsKey("af")) {
            Loggy.verbose(TAG, "AppsFlyer message - ignore");
            return;
        }

        // Every data entry is copied into the Bundle as a string for CleverTap to render; this
        // path skips the app's own notification and broadcast.
        if (payload.containsKey("wzrk_pn")) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : payload.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            CleverTapAPI.createNotification(getApplicationContext(), bundle);
            return;
        }

        // Without a "lupa" key there is nothing to route, so nothing is shown or broadcast.
        if (!payload.containsKey("lupa")) {
            Loggy.warn(TAG, "No lupa push object found");
            Loggy.debug(TAG, "From: " + from);
            return;
        }

        // deeplink starts as an empty string rather than null, so showNotification opens
        // MainActivity when the key is missing or parsing fails; the other fields stay null.
        String deeplink = "", action = null, eventToken = null, masterName = null, eventName = null;
        String lupaJson = payload.get("lupa");

        Loggy.debug(TAG, "lupa=" + lupaJson);

        // Each field has its own try, so a missing key only leaves that field at its default.
        // Malformed JSON reaches the outer catch and leaves every field at its default.
        try {
            JSONObject parent = new JSONObject(lupaJson);

            try {
                deeplink = parent.getString("deeplink");
            } catch (JSONException e) {
                Loggy.error(TAG, "Error in parsing deeplink json object");
            }

            try {
                action = parent.getString("action_name");
            } catch (JSONException e) {
                Loggy.error(TAG, "Error in parsing action name json object");
            }

            try {
                eventToken = parent.getString("event_token");
            } catch (JSONException e) {
                Loggy.error(TAG, "Error in parsing event token json object");
            }

            try {
                masterName = parent.getString("master_name");
            } catch (JSONException e) {
                Loggy.error(TAG, "Error in parsing master name json object");
            }

            try {
                eventName = parent.getString("event_name");
            } catch (JSONException e) {
                Loggy.error(TAG, "Error in parsing event name json object");
            }
        } catch (JSONException e) {
            Loggy.error(TAG, "Error in parsing lupa json object " + lupaJson);
        }

        // Text from the notification body is used first; data-only messages fall back to the
        // "message" data entry.
        final String message = notification != null ? notification.getBody() :
                payload.get("message");

        Loggy.debug(TAG, "From: " + from);
        Loggy.debug(TAG, "Message: " + message);
        Loggy.verbose(TAG, "Deeplink: " + deeplink);
        Loggy.verbose(TAG, "Action: " + action);
        Loggy.verbose(TAG, "EventToken: " + eventToken);
        Loggy.verbose(TAG, "MasterName: " + masterName);
        Loggy.verbose(TAG, "AlbumName: " + eventName);

        // TextUtils.isEmpty treats both null and "" as empty; the broadcast below is sent either
        // way.
        if (TextUtils.isEmpty(message)) {
            Loggy.verbose(TAG, "Ignore push since it doesn't have message");
        } else {
            showNotification(this, message, deeplink);
        }

        broadcastPushReceived(this, action, eventToken, masterName, eventName);
    }

    @Override
    public void onNewToken(String token) {
        // Each new token is sent to in-app listeners by broadcastToken.
        super.onNewToken(token);
        Loggy.debug(TAG, "new fcm token: " + token);
        broadcastToken(this, token);
    }
}
