/*
 * Lifecycle callbacks: subscription start with a Disposable, then completion or error.
 */
package reactive;

import io.reactivex.rxjava3.disposables.Disposable;

public interface SourceObserver {

    void onSubscribe(Disposable subscription);

    void onComplete();

    void onError(Throwable ex);

}
