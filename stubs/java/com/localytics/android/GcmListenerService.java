// Stand-in for the Localytics SDK's GcmListenerService (com.localytics.android:library, not served),
// which this build does not link. Localytics pushes ("ll") handed to it are dropped.
package com.localytics.android;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
