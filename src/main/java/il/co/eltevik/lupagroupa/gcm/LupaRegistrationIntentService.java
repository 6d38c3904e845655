/*
 * Runs on the IntentService worker thread and fetches an InstanceID token for the configured
 * sender. It then subscribes that token to each topic in the topics array and broadcasts the
 * outcome locally. LupaInstanceIDListenerService starts it when the token refreshes. The
 * "LUPA_GCM_REGISTRATION_COMPLETE" broadcast carries the token under "EXTRA_TOKEN".
 */
package il.co.eltevik.lupagroupa.gcm;

import android.app.IntentService;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class LupaRegistrationIntentService extends IntentService {

    private static final String TAG = "LupaRegIntentService";
    private static final String GCM_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

    /**
     * Topics to subscribe to
     */
    private static final String[] topics = { "global" };

    public LupaRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays null if getToken throws, so broadcast receivers then get a null EXTRA_TOKEN. If
        // subscribing fails after the token arrives, the token is still sent.
        String token = null;
        try {

            // Get token
            InstanceID instanceID = InstanceID.getInstance(this);
            token = instanceID.getToken(GCM_PROJECT_NUMBER, "GCM", null);

            Log.i(TAG, "GCM Registration Token received");

            // Subscribe to topic channels
            subscribeToTopics(token);

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

        // Notify that registration is complete
        Intent registrationComplete = new Intent("LUPA_GCM_REGISTRATION_COMPLETE");
        registrationComplete.putExtra("EXTRA_TOKEN", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Subscribe to the GCM topics in the topics array.
     *
     * @param token GCM token
     * @throws IOException if subscribing fails
     */
    private void subscribeToTopics(String token) throws IOException {

        GcmPubSub pubSub = GcmPubSub.getInstance(this);

        // Each topic gets the "/topics/" prefix. The first subscribe that throws ends the loop, so
        // the topics after it stay unsubscribed.
        for (String topic : topics) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }

    }
}
