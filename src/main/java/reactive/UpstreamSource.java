package reactive;

import streams.Observer;
import streams.Subscription;

/**
 * Redeclares Observer's onSubscribe, taking a streams Subscription.
 */
public interface UpstreamSource<T> extends Observer<T> {

    @Override
    void onSubscribe(Subscription s);

}
