package okhttp3;

public final class ThrowIllegalStateIndex {
    /**
     * Always throws; the index is appended to the message as decimal text.
     */
    public static void withIndex(String prefix, int index) {
        String value = new StringBuilder(prefix).append(index).toString();
        throw new IllegalStateException(value.toString());
    }
}
