package il.co.eltevik.instagram;

import tj.c_2;

public class ErrorResponse {
    public static int EXPIRED_TOKEN_CODE = 190;

    @c_2("error")
    private ErrorDetail error;

    /**
     * Throws NullPointerException when the parsed body has no error object.
     */
    public boolean isExpiredToken() {
        return error.getCode() == EXPIRED_TOKEN_CODE;
    }

    public static class ErrorDetail {
        @c_2("code")
        private int code;

        public int getCode() {
            return code;
        }
    }
}
