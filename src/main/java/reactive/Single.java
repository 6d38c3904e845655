package reactive;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import org.reactivestreams.Publisher;

import functions.Function;
import functions.RxAction;

/**
 * The app's request chain: at most one value, then the end. empty() ends with no value (doFinally
 * still runs), never() neither emits nor ends. Runs on RxJava's Maybe; a chain subscribed on a
 * scheduler hands its result to the main thread.
 */
public final class Single<T> implements ObservableSource<T> {

    private final Maybe<T> source;

    public Single(Maybe<T> source) {
        this.source = source;
    }

    public static <T> Single<T> from(io.reactivex.rxjava3.core.Single<T> single) {
        return new Single<>(single.toMaybe());
    }

    public static <T> Single<T> just(T value) {
        return new Single<>(Maybe.just(value));
    }

    public static <T> Single<T> never() {
        return new Single<>(Maybe.never());
    }

    public static <T> Single<T> empty() {
        return new Single<>(Maybe.empty());
    }

    @Override
    public Maybe<T> toMaybe() {
        return source;
    }

    /**
     * The request runs on the scheduler; what follows (the screens' handlers, which touch views)
     * gets its result on the main thread.
     */
    public Single<T> subscribeOn(Scheduler scheduler) {
        return new Single<>(source.subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()));
    }

    public Single<T> observeOn(Scheduler scheduler) {
        return new Single<>(source.observeOn(scheduler));
    }

    public Single<T> onErrorResumeNext(Function<Throwable, ? extends ObservableSource<T>> next) {
        return new Single<>(source.onErrorResumeNext(error -> next.apply(error).toMaybe()));
    }

    public <R> Single<R> flatMap(Function<? super T, ? extends ObservableSource<R>> next) {
        return new Single<>(source.flatMap(value -> next.apply(value).toMaybe()));
    }

    public Single<T> doOnSuccess(Consumer<? super T> action) {
        return new Single<>(source.doOnSuccess(action));
    }

    public Single<T> doAfterTerminate(RxAction action) {
        return new Single<>(source.doAfterTerminate(action::run));
    }

    public Single<T> doFinally(RxAction action) {
        return new Single<>(source.doFinally(action::run));
    }

    /** Resubscribes to the request when the handler's publisher emits for a failure (see retry.Observable.RetryPolicy). */
    public Single<T> retryWhen(io.reactivex.rxjava3.functions.Function<? super Flowable<Throwable>, ? extends Publisher<?>> handler) {
        return new Single<>(source.retryWhen(handler));
    }

    public Disposable subscribe() {
        return source.subscribe();
    }

    public Disposable subscribe(Consumer<? super T> onSuccess) {
        return source.subscribe(onSuccess);
    }

    public Disposable subscribe(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return source.subscribe(onSuccess, onError);
    }
}
