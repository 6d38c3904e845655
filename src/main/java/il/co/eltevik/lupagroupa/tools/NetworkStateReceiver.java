/*
 * Reacts to connectivity broadcasts. It looks up the NetworkInfo for the network type named in the
 * intent extras and passes its connected flag to LupaApplication.setNetworkConnected.
 */
package il.co.eltevik.lupagroupa.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import il.co.eltevik.lupagroupa.LupaApplication;

/**
 * Listens to network state change, telling LupaApplication about network in/out connectivity.
 *
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(intent.getExtras().getInt(
						ConnectivityManager.EXTRA_NETWORK_TYPE));
		
		// The flag is read now and captured as final, so the posted Runnable reports the state at
		// broadcast time, not the state when it runs.
		final boolean connected = networkInfo.isConnected();

		( new Handler() ).post(new Runnable() {

			@Override
			public void run() {
				
				// The Handler is created inside onReceive, so this runs later on that same
				// thread's looper, after onReceive has returned.
				LupaApplication.class.cast(context.getApplicationContext())
						.setNetworkConnected(connected);
				
			}

		});

	}

}
