package app.rx.operators;

import io.reactivex.rxjava3.operators.QueueDisposable;

/**
 * Queue base whose offer(T) is not supported.
 */
public abstract class NonOfferQueue<T> implements QueueDisposable<T> {

    /**
     * Always throws, so subclasses supply only the read side.
     */
    @Override
    public final boolean offer(T value) {
        throw new UnsupportedOperationException("Should not be called");
    }
}
