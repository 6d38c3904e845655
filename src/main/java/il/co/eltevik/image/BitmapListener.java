/*
 * Volley success callback for one bitmap load. It forwards the decoded Bitmap to the Rx emitter as
 * a single item, followed by completion.
 */
package il.co.eltevik.image;

import android.graphics.Bitmap;

import com.android.volley.Response;
import io.reactivex.rxjava3.core.ObservableEmitter;


class BitmapListener implements Response.Listener<Bitmap> {
    private final BitmapSubscriber subscriber;
    private final ObservableEmitter emitter;

    public BitmapListener(BitmapSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void onResponse(Bitmap response) {
        // A null request means the canceller or the error listener already ran, so the bitmap is
        // dropped. Clearing the request before emitting means a repeated callback emits nothing.
        if (subscriber.getRequest() != null) {
            subscriber
                    .setRequest(null);
            emitter.onNext(response);
            emitter.onComplete();
        }
    }
}
