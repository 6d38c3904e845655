/*
 * A Closeable that holds no state, and create ignores its arguments and returns the shared EMPTY
 * instance.
 */
package app.resource;

import java.io.Closeable;

/**
 * A no-op closeable. Does nothing.
 */
public final class NoopCloseable implements Closeable {
    public static final NoopCloseable EMPTY = new NoopCloseable(false, null);

    public static NoopCloseable create(boolean enableDi, ResourceOwner ownerType) {
        return EMPTY;
    }

    public NoopCloseable(boolean enableDi, ResourceLifecycle defaultLifecycle) {
        // no-op
    }

    /**
     * Doing nothing makes repeated close calls harmless.
     */
    @Override
    public final void close() {
        //no op
    }
}
