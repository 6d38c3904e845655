package util;

import android.util.Log;

/**
 * Debug log of the library code (barcode writers, Reed-Solomon): a message is written to the
 * Android log and the caller goes on.
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";

    public static void log(String message, Object... values) {
        StringBuilder sb = new StringBuilder(message);
        for (Object value : values) {
            sb.append(value);
        }
        Log.d(TAG, sb.toString());
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * A debug assertion that did not hold: reported to the log, and the caller goes on with its
     * fallback value.
     */
    public static void fail(String message) {
        Log.e(TAG, message);
    }
}
