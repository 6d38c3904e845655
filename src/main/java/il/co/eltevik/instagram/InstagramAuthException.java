package il.co.eltevik.instagram;

/**
 * Thrown when client should reauthenticate.
 * (happens when the access token is expired)
 */
public class InstagramAuthException extends Exception {

}
