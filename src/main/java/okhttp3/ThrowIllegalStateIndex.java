/*
 * Always throws IllegalStateException whose message is the prefix followed by the index.
 */
package okhttp3;

public final class ThrowIllegalStateIndex {
    public static void withIndex(String prefix, int index) {
        throw new IllegalStateException(new StringBuilder(prefix).append(index).toString());
    }
}
