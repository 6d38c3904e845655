package app.rx.operators;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.operators.QueueDisposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

/**
 * Base observer that also exposes queue operations, which it delegates to the upstream's queue.
 */
public abstract class FuseableObserver<T, R> implements Observer<T>, QueueDisposable<R> {

    public final Observer<? super R> downstream;

    public Disposable upstream;

    public QueueDisposable<T> queue;

    public int sourceMode;

    public boolean done;

    public FuseableObserver(Observer<? super R> downstream) {
        this.downstream = downstream;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onSubscribe(Disposable disposable) {
        // When this check fails, nothing is stored and downstream is not called.
        if (DisposableHelper.validate(this.upstream, disposable)) {
            this.upstream = disposable;
            // queue is set only when the upstream implements QueueDisposable. clear and isEmpty rely on it.
            if (disposable instanceof QueueDisposable) {
                queue = (QueueDisposable<T>) disposable;
            }

            // afterDownstream runs only when canFuse is true, and only after downstream.onSubscribe has
            // returned.
            if (canFuse()) {
                downstream.onSubscribe(this);

                afterDownstream();
            }
        }
    }

    /** Called after this observer was handed to the downstream. */
    public void afterDownstream() {

    }

    /** Whether this observer is handed to the downstream on subscribe. */
    public boolean canFuse() {
        return true;
    }

    @Override
    public void clear() {
        queue.clear();
    }

    public final void fail(Throwable error) {
        Exceptions.throwIfFatal(error);
        upstream.dispose();
        onError(error);
    }

    @Override
    public boolean isDisposed() {
        return upstream.isDisposed();
    }

    @Override
    public void dispose() {
        upstream.dispose();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public final boolean offer(R value) {
        // Values never enter through offer; they come only from upstream.
        throw new UnsupportedOperationException("Should not be called!");
    }

    @Override
    public void onComplete() {
        // done lets terminal events reach downstream at most once.
        if (!done) {
            done = true;
            downstream.onComplete();
        }
    }

    @Override
    public void onError(Throwable error) {
        if (done) {
            // An error after termination goes to RxJavaPlugins.onError instead of downstream.
            RxJavaPlugins.onError(error);
        } else {
            done = true;
            downstream.onError(error);
        }
    }
}
