package retrofit2;

/**
 * Shared throw helper (like the ones in okhttp3): a required value was null.
 */
public final class ThrowNullPointer {
    /**
     * Always throws a NullPointerException with the message.
     */
    public static void withMessage(String message) {
        throw new NullPointerException(message);
    }
}
