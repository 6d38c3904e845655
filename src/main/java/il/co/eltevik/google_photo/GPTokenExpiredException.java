package il.co.eltevik.google_photo;

/**
 * Google Photos answered 401: the access token has expired and must be refreshed.
 */
public class GPTokenExpiredException extends Exception {

    public GPTokenExpiredException() {
        super("Google Photos access token expired");
    }
}
