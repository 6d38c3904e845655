package okhttp3;

public final class a0_2 {
    /**
     * Always throws; the message is the text followed by the value's string form.
     */
    public static void a(String message, Object value) {
        String sb = new StringBuilder(message).append(value).toString();
        throw new IllegalStateException(sb.toString());
    }
}
