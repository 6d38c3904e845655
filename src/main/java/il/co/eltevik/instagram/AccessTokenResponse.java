/*
 * Holds the token exchange reply parsed by Gson from access_token and user_id; only the token is
 * read back.
 */
package il.co.eltevik.instagram;

import com.google.gson.annotations.SerializedName;

public class AccessTokenResponse {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("user_id")
    private String userId;

    public String getAccessToken() {
        return accessToken;
    }
}
