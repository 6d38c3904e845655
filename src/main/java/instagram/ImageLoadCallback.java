package instagram;

import java.util.List;

/**
 * An OAuth client the app signs in with through AppAuth: the provider's endpoints and this app's
 * client id, secret, redirect and scopes.
 */
public class ImageLoadCallback {
    public final String authEndpoint;
    public final String tokenEndpoint;
    public final String clientId;
    public final String clientSecret;
    public final String redirectUri;
    public final List<String> scopes;

    public ImageLoadCallback(String authEndpoint, String tokenEndpoint, String clientId, String clientSecret,
                             String redirectUri, List<String> scopes) {
        this.authEndpoint = authEndpoint;
        this.tokenEndpoint = tokenEndpoint;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }

    public String getAuthEndpoint() {
        return authEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public List<String> getScopes() {
        return scopes;
    }
}
