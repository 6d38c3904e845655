/*
 * Always throws IllegalArgumentException with the prefix, the name, then a closing quote.
 */
package okhttp3;

public final class ThrowIllegalArgumentQuoted {
    public static void withQuotedName(String prefix, Object name) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(name).append('\"').toString());
    }
}
