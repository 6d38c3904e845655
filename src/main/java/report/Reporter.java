package report;

import android.util.Log;

/**
 * Reports a state that should not occur (such as a file read that gave no data) to the error log.
 */
public final class Reporter {
    public static void report(String message) {
        Log.e("Reporter", message);
    }
}
