package app.rx.operators;

import gn.d_2;

import io.reactivex.internal.disposables.DisposableHelper;

import reactive.p_2;

/**
 * Base observer that also exposes queue operations, which it delegates to the upstream's queue.
 */
public abstract class FuseableObserver<T, R> implements p_2<T>, d_2<R> {

    public final p_2<? super R> downstream;

    public an.b_2 upstream;

    public d_2<T> queue;

    public int sourceMode;

    public boolean done;

    public FuseableObserver(p_2<? super R> downstream) {
        this.downstream = downstream;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void b(an.b_2 disposable) {
        // When this check fails, nothing is stored and downstream is not called.
        if (DisposableHelper.s(this.upstream, disposable)) {
            this.upstream = disposable;
            // queue is set only when the upstream implements d_2. clear and isEmpty rely on it.
            if (disposable instanceof d_2) {
                queue = (d_2<T>) disposable;
            }

            // afterDownstream runs only when canFuse is true, and only after downstream.b has
            // returned.
            if (canFuse()) {
                downstream.b(this);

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
        bn.a_2.b(error);
        upstream.f();
        onError(error);
    }

    @Override
    public boolean e() {
        return upstream.e();
    }

    @Override
    public void f() {
        upstream.f();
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
            // An error after termination goes to in.a_2.q instead of downstream.
            in.a_2.q(error);
        } else {
            done = true;
            downstream.onError(error);
        }
    }
}
