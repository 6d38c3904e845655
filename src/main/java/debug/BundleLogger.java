package debug;

import android.os.Bundle;
import android.os.Parcel;

import il.co.eltevik.lupagroupa.Loggy;

/**
 * Logs how large a saved state is once parcelled (the debug_statesize switch).
 */
public final class BundleLogger {

    public static void logSize(Bundle bundle, String tag) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            Loggy.debug("BundleLogger", tag + ": " + parcel.dataSize() + " bytes");
        } finally {
            parcel.recycle();
        }
    }
}
