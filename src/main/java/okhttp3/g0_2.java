package okhttp3;

public final class g0_2 {
    /**
     * Always throws; the index is appended to the message as decimal text.
     */
    public static void a(String prefix, int index) {
        String value = new StringBuilder(prefix).append(index).toString();
        throw new IllegalStateException(value.toString());
    }
}
