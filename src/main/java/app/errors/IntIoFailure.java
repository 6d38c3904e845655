/*
 * Always throws an IOException whose message is the given text followed directly by the integer,
 * with no separator.
 */
package app.errors;

import java.io.IOException;

public final class IntIoFailure {

    public static void fail(final String message, final int i) throws IOException {
        throw new IOException(new StringBuilder(message).append(i).toString());
    }

}
