package okhttp3;

public final class o_2 {
    /**
     * Always throws an AssertionError, which is an Error, not an Exception.
     */
    public static void a(String message, Object first, Object second, Object third) {
        String value = new StringBuilder(message).append(first).append(second).append(third).toString();
        throw new AssertionError(value);
    }
}
