package okhttp3;

public final class ThrowIllegalArgumentQuoted {
    /**
     * Always throws; the message ends with a double quote after the name.
     */
    public static void withQuotedName(String prefix, Object name) {
        String value = new StringBuilder(prefix).append(name).append('\"').toString();
        throw new IllegalArgumentException(value.toString());
    }
}
