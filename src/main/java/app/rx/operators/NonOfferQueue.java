package app.rx.operators;

import gn.d_2;

/**
 * Queue base whose offer(T) is not supported.
 */
public abstract class NonOfferQueue<T> implements d_2<T> {

    /**
     * Always throws, so subclasses supply only the read side.
     */
    @Override
    public final boolean offer(T value) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
