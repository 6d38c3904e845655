package okhttp3;

public final class u_2 {
    /**
     * Always throws, wrapping the given throwable as the cause of an unchecked exception.
     */
    public static void a(Throwable throwable) {
        throw new RuntimeException(throwable);
    }
}
