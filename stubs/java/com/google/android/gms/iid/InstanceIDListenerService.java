// Stand-in for legacy GCM's InstanceIDListenerService (play-services-iid, retired and not linked
// here). The token never refreshes, so onTokenRefresh is never called by it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
