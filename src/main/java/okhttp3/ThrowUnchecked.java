/*
 * Always throws a RuntimeException whose cause is the given throwable.
 */
package okhttp3;

public final class ThrowUnchecked {
    public static void wrapping(Throwable throwable) {
        throw new RuntimeException(throwable);
    }
}
