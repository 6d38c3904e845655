/*
 * Validation and clock helpers for installation state. A single shared instance is created by the
 * first getInstance call, and it keeps the TimeSource given at that time. RegisteredStateHandler
 * uses isAuthTokenExpired to decide whether a stored token can complete its task.
 */
package installations.state;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.installations.local.PersistedInstallationEntry;

import java.util.regex.Pattern;

import app.timing.SystemClock;
import app.timing.TimeSource;

public final class InstallationsUtils {

    public static final long tokenExpirationBuffer = 60 * 60; // 1 Hour in seconds

    /**
     * Matches exactly 39 characters: an 'A' followed by 38 letters, digits, underscores or
     * hyphens.
     */
    public static final Pattern fidPattern = Pattern.compile("\\AA[\\w-]{38}\\z");
    public final TimeSource clock;
    public static InstallationsUtils instance;

    public InstallationsUtils(TimeSource clock) {
        this.clock = clock;
    }

    public static InstallationsUtils getInstance() {
        return getInstance(new SystemClock());
    }

    /**
     * A clock passed once the instance exists is ignored; the first caller's clock is kept.
     */
    public static InstallationsUtils getInstance(TimeSource clock) {
        if (instance == null) {
            instance = new InstallationsUtils(clock);
        }
        return instance;
    }

    public long randomDelay() {
        // Math.random() is in [0, 1), so the result is 0 to 999 milliseconds.
        return (long) (Math.random() * 1000);
    }

    public static boolean isValidFid(String fid) {
        Pattern pattern = fidPattern;
        return pattern.matcher(fid).matches();
    }

    public static boolean isValidAuthToken(String refreshToken) {
        // Any string containing a colon passes.
        return refreshToken.contains(":");
    }

    public long getCurrentTimeMillis() {
        return clock.now();
    }

    public long getCurrentTimeSeconds() {
        // Integer division truncates, so 4999 ms becomes 4 s.
        return getCurrentTimeMillis() / 1000;
    }

    public boolean isAuthTokenExpired(@NonNull PersistedInstallationEntry persistedState) {
        if (TextUtils.isEmpty(persistedState.getAuthToken())) {
            return true;
        }
        // Counts as expired one hour early: with creation 1000 and expiry 7200 this is true once
        // current seconds exceed 4600.
        return persistedState.getTokenCreationEpochInSecs() + persistedState.getExpiresInSecs()
                < getCurrentTimeSeconds() + tokenExpirationBuffer;
    }
}
