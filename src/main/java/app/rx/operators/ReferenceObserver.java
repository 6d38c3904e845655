package app.rx.operators;

import io.reactivex.internal.disposables.DisposableHelper;

import java.util.concurrent.atomic.AtomicReference;

import reactive.s_2;

/**
 * Forwards results to another observer and stores the upstream disposable in a shared reference.
 *
 * @param <T> The type of the item the observer reacts to.
 */
public final class ReferenceObserver<T> implements s_2<T> {

    /**
     * Items and errors are passed to downstream unchanged.
     */
    public final s_2<? super T> downstream;

    public final AtomicReference<an.b_2> upstreamRef;

    public ReferenceObserver(AtomicReference<an.b_2> upstreamRef, s_2<? super T> downstream) {
        this.upstreamRef = upstreamRef;
        this.downstream = downstream;
    }

    @Override
    public void a(T t) {
        downstream.a(t);
    }

    @Override
    public void b(an.b_2 disposable) {
        // The upstream goes into the shared reference rather than to downstream, so every holder
        // of upstreamRef sees it. downstream.b is never called from here.
        DisposableHelper.k(upstreamRef, disposable);
    }

    @Override
    public void onError(Throwable t) {
        downstream.onError(t);
    }
}
