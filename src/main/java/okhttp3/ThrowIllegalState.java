/*
 * Always throws IllegalStateException whose message is the text followed by the value.
 */
package okhttp3;

public final class ThrowIllegalState {
    public static void withValue(String message, Object value) {
        throw new IllegalStateException(new StringBuilder(message).append(value).toString());
    }
}
