package il.co.eltevik.instagram;

import tj.c_2;

/**
 * Result of AuthApi.requestToken; only the access token is exposed.
 */
public class AccessTokenResponse {
    @c_2("access_token")
    private String accessToken;

    @c_2("user_id")
    private String userId;

    public String getAccessToken() {
        return accessToken;
    }
}
