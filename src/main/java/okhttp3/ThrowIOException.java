/*
 * Always throws an IOException whose message is the prefix followed by the value.
 */
package okhttp3;

import java.io.IOException;

public final class ThrowIOException {
    public static void withValue(String prefix, Object codeValue) throws IOException {
        throw new IOException(new StringBuilder(prefix).append(codeValue).toString());
    }
}
