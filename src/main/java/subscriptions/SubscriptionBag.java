package subscriptions;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Holds the subscriptions of background jobs that no screen keeps, such as the editor's autosaves.
 */
public final class SubscriptionBag {
    private static final CompositeDisposable bag = new CompositeDisposable();

    public static void add(Disposable disposable) {
        bag.add(disposable);
    }
}
