/*
 * Wraps Firebase Crashlytics behind an enabled flag and can also echo messages and exceptions to
 * the local log. init must run first: the Crashlytics instance is fetched only when enabled, and
 * every Firebase call is guarded by that flag.
 */
package il.co.eltevik.lupagroupa;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsLogger {

    public boolean enabled;
    public boolean debugLogging;
    public FirebaseCrashlytics crashlytics;

    public void init(boolean enabled, boolean debugLogging) {
        this.enabled = enabled;
        this.debugLogging = debugLogging;
        if (enabled) {
            crashlytics =
                    FirebaseCrashlytics
                            .getInstance();
        }
    }

    public void logMessage(String tag) {
        if (enabled) {
            crashlytics.log(tag);
        }
        if (debugLogging) {
            Loggy.verbose("CrashlyticsIntegration", tag);
        }
    }

    public void setUserEmail(String email) {
        if (enabled) {
            crashlytics.setUserId(email);
            crashlytics.log("email: " + email);
        }
    }

    public void recordException(Exception ex) {
        if (enabled) {
            crashlytics.recordException(ex);
        }
        if (debugLogging) {
            Loggy.error("CrashlyticsIntegration", ex.toString());
        }
    }

    /**
     * Unlike logMessage, these lines never reach the local log, even with debugLogging on.
     */
    public void logLine(String line) {
        if (enabled) {
            crashlytics.log(line);
        }
    }
}
