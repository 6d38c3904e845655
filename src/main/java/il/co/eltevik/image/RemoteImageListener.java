/*
 * Volley success callback for one remote load. It forwards the LoadedImage to the Rx emitter as
 * one item and then completes.
 */
package il.co.eltevik.image;

import com.android.volley.Response;

import app.image.LoadedImage;
import io.reactivex.rxjava3.core.ObservableEmitter;


class RemoteImageListener implements Response.Listener<LoadedImage> {
    private final RemoteImageSubscriber subscriber;
    private final ObservableEmitter emitter;

    public RemoteImageListener(RemoteImageSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void onResponse(LoadedImage response) {
        // Emits only while the request is still set. Cancellation or an earlier error leaves it
        // null, and clearing it here stops a second callback from emitting again.
        if (subscriber.getRequest() != null) {
            subscriber
                    .setRequest(null);
            emitter.onNext(response);
            emitter.onComplete();
        }
    }
}
