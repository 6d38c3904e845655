package installations.state;

import androidx.annotation.NonNull;

/** A class for representing Firebase installation auth tokens. */
public abstract class InstallationTokenResult {

    /** Creates a builder object for this class. {@link Builder#build()} */
    @NonNull
    public static Builder builder() {
        // The concrete builder is the AutoValue subclass named AutoValue_InstallationTokenResult.
        return new AutoValue_InstallationTokenResult.Builder();
    }

    /** Auth token */
    @NonNull
        public abstract String getToken();

    /** Timestamp of the creation time of this token */
    @NonNull
        public abstract long getTokenCreationTimestamp();

    /** Timestamp of the expiration time of this token */
    @NonNull
        public abstract long getTokenExpirationTimestamp();

    /** Builder for {@link InstallationTokenResult}. */
    public abstract static class Builder {
        /**
         * AutoValue builders throw on build() if any of the three properties was left unset.
         */
        @NonNull
        public abstract InstallationTokenResult build();

        @NonNull
        public abstract Builder setToken(@NonNull String authToken);

        @NonNull
        public abstract Builder setTokenCreationTimestamp(long creationTimestamp);

        @NonNull
        public abstract Builder setTokenExpirationTimestamp(long expirationTimestamp);
    }
}
