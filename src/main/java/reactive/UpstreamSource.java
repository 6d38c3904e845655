/*
 * Reactive Streams Subscriber whose onSubscribe is redeclared with the same Subscription
 * signature.
 */
package reactive;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public interface UpstreamSource<T> extends Subscriber<T> {

    @Override
    void onSubscribe(Subscription s);

}
