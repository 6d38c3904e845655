package il.co.eltevik.lupagroupa;

import th.h_2;

/**
 * Sends to crash reporting when enabled and mirrors to the local log when debugLogging is set. The
 * two switches are independent.
 */
public class CrashlyticsLogger {

    public boolean enabled;
    public boolean debugLogging;
    public h_2 crashlytics;

    public void init(boolean enabled, boolean debugLogging) {
        this.enabled = enabled;
        this.debugLogging = debugLogging;
        // The client is fetched only when enabled. Every use checks enabled first, so it may stay
        // null.
        if (enabled) {
            crashlytics =
                    h_2
                            .b();
        }
    }

    public void logMessage(String tag) {
        if (enabled) {
            crashlytics.d(tag);
        }
        if (debugLogging) {
            Loggy.verbose("CrashlyticsIntegration", tag);
        }
    }

    public void setUserEmail(String email) {
        if (enabled) {
            crashlytics.g(email);
            crashlytics.d("email: " + email);
        }
    }

    public void recordException(Exception ex) {
        if (enabled) {
            crashlytics.e(ex);
        }
        if (debugLogging) {
            Loggy.error("CrashlyticsIntegration", ex.toString());
        }
    }

    /**
     * Unlike logMessage, this is never mirrored to the local log.
     */
    public void logLine(String line) {
        if (enabled) {
            crashlytics.d(line);
        }
    }
}
