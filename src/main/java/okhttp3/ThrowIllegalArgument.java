/*
 * Always throws IllegalArgumentException whose message is the text followed by both values.
 */
package okhttp3;

public final class ThrowIllegalArgument {
    public static void withValues(String message, Object first, Object second) {
        throw new IllegalArgumentException(new StringBuilder(message).append(first).append(second).toString());
    }
}
