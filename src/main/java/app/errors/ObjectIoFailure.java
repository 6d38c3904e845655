/*
 * Always throws an IOException whose message is the text plus the object's string form; a null
 * object appends "null".
 */
package app.errors;

import java.io.IOException;

public final class ObjectIoFailure {

    public static void fail(final String message, final Object object) throws IOException {
        throw new IOException(new StringBuilder(message).append(object).toString());
    }

}
