package retrofit2;

/**
 * Shared throw helper (like the ones in okhttp3): a required value was null.
 */
public final class o_2 {
    /**
     * Always throws a NullPointerException with the message.
     */
    public static void a(String message) {
        throw new NullPointerException(message);
    }
}
