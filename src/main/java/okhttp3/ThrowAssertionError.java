/*
 * Always throws an AssertionError whose message is the text followed by three values.
 */
package okhttp3;

public final class ThrowAssertionError {
    public static void withValues(String message, Object first, Object second, Object third) {
        throw new AssertionError(new StringBuilder(message).append(first).append(second).append(third).toString());
    }
}
