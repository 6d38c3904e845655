/*
 * Checked exception wrapping the launch failure when no browser can run authorization.
 */
package il.co.eltevik.app_auth;

public class BrowserNotFoundException extends Exception {
    public BrowserNotFoundException(Exception e) {
        super(e);
    }
}
