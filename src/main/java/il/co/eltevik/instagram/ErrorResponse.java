/*
 * Parses a Graph API error body and tells whether its error code equals EXPIRED_TOKEN_CODE;
 * InstagramClient uses it to spot expired tokens.
 */
package il.co.eltevik.instagram;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {
    public static int EXPIRED_TOKEN_CODE = 190;

    @SerializedName("error")
    private ErrorDetail error;

    public boolean isExpiredToken() {
        return error.getCode() == EXPIRED_TOKEN_CODE;
    }

    public static class ErrorDetail {
        @SerializedName("code")
        private int code;

        public int getCode() {
            return code;
        }
    }
}
