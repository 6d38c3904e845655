package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException (the SDK is not served).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
