package il.co.eltevik.lupagroupa.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class LupaInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated; restarts the registration.
     */
    @Override
    public void onTokenRefresh() {

        // Runs the token fetch in the IntentService, off the main thread.
        startService(new Intent(this, LupaRegistrationIntentService.class));

    }

}
