package okhttp3;

public final class ThrowAssertionError {
    /**
     * Always throws an AssertionError, which is an Error, not an Exception.
     */
    public static void withValues(String message, Object first, Object second, Object third) {
        String value = new StringBuilder(message).append(first).append(second).append(third).toString();
        throw new AssertionError(value);
    }
}
