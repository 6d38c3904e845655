package installations.state;

import androidx.annotation.NonNull;

/**
 * The value class behind InstallationTokenResult.builder(): build() throws when a property was
 * left unset.
 */
final class AutoValue_InstallationTokenResult extends InstallationTokenResult {
    private final String token;
    private final long tokenExpirationTimestamp;
    private final long tokenCreationTimestamp;

    private AutoValue_InstallationTokenResult(String token, long tokenExpirationTimestamp, long tokenCreationTimestamp) {
        this.token = token;
        this.tokenExpirationTimestamp = tokenExpirationTimestamp;
        this.tokenCreationTimestamp = tokenCreationTimestamp;
    }

    @NonNull
    @Override
    public String getToken() {
        return token;
    }

    @Override
    public long getTokenExpirationTimestamp() {
        return tokenExpirationTimestamp;
    }

    @Override
    public long getTokenCreationTimestamp() {
        return tokenCreationTimestamp;
    }

    static final class Builder extends InstallationTokenResult.Builder {
        private String token;
        private Long tokenExpirationTimestamp;
        private Long tokenCreationTimestamp;

        @NonNull
        @Override
        public InstallationTokenResult.Builder setToken(@NonNull String token) {
            if (token == null) {
                throw new NullPointerException("Null token");
            }
            this.token = token;
            return this;
        }

        @NonNull
        @Override
        public InstallationTokenResult.Builder setTokenExpirationTimestamp(long tokenExpirationTimestamp) {
            this.tokenExpirationTimestamp = tokenExpirationTimestamp;
            return this;
        }

        @NonNull
        @Override
        public InstallationTokenResult.Builder setTokenCreationTimestamp(long tokenCreationTimestamp) {
            this.tokenCreationTimestamp = tokenCreationTimestamp;
            return this;
        }

        @NonNull
        @Override
        public InstallationTokenResult build() {
            String missing = "";
            if (token == null) {
                missing += " token";
            }
            if (tokenExpirationTimestamp == null) {
                missing += " tokenExpirationTimestamp";
            }
            if (tokenCreationTimestamp == null) {
                missing += " tokenCreationTimestamp";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_InstallationTokenResult(token, tokenExpirationTimestamp, tokenCreationTimestamp);
        }
    }
}
