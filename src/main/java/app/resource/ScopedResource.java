/*
 * A Closeable with an empty close, so closing it has no effect.
 */
package app.resource;

import java.io.Closeable;

/**
 * A closeable resource.
 */
public class ScopedResource implements Closeable {

    @Override
    public void close() {
    }
}
