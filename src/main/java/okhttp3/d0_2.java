package okhttp3;

public final class d0_2 {
    /**
     * Always throws; both objects are appended to the message in order.
     */
    public static void a(String message, Object first, Object second) {
        String value = new StringBuilder(message).append(first).append(second).toString();
        throw new IllegalArgumentException(value.toString());
    }
}
