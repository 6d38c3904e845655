package app.rx.operators;

import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards results to another observer and stores the upstream disposable in a shared reference.
 *
 * @param <T> The type of the item the observer reacts to.
 */
public final class ReferenceObserver<T> implements SingleObserver<T> {

    /**
     * Items and errors are passed to downstream unchanged.
     */
    public final SingleObserver<? super T> downstream;

    public final AtomicReference<Disposable> upstreamRef;

    public ReferenceObserver(AtomicReference<Disposable> upstreamRef, SingleObserver<? super T> downstream) {
        this.upstreamRef = upstreamRef;
        this.downstream = downstream;
    }

    @Override
    public void onSuccess(T t) {
        downstream.onSuccess(t);
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        // The upstream goes into the shared reference rather than to downstream, so every holder
        // of upstreamRef sees it. downstream.onSubscribe is never called from here.
        DisposableHelper.replace(upstreamRef, disposable);
    }

    @Override
    public void onError(Throwable t) {
        downstream.onError(t);
    }
}
