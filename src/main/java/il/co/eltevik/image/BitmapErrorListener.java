/*
 * Volley error callback for one bitmap load. It clears the subscriber's request. Then, unless the
 * emitter is already disposed, it logs the error, records it with the factory's error reporter
 * under the requested path, and emits a mapped error.
 */
package il.co.eltevik.image;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import il.co.eltevik.lupagroupa.Loggy;
import io.reactivex.rxjava3.core.ObservableEmitter;


class BitmapErrorListener implements Response.ErrorListener {
    private final BitmapSubscriber subscriber;
    private final ObservableEmitter emitter;

    public BitmapErrorListener(BitmapSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The request is cleared before the disposed check, so its reference is released on every
        // failure, even after the subscriber has gone.
        subscriber
                .setRequest(null);
        if (!emitter.isDisposed()) {
            boolean isAuthError = error instanceof AuthFailureError;
            boolean isNetworkError = error.networkResponse == null;
            Loggy.error("ImageLoaderFactory", " volley error " + error.toString());
            ImageLoaderFactory.getErrorReporter(subscriber.factory).recordException(new Exception("Load image error: " + subscriber.path, error));
            // Auth is tested first, so an AuthFailureError with no HTTP response still becomes
            // AuthError. A missing networkResponse means no HTTP reply arrived and maps to
            // NetworkError; any other failure is passed on unchanged.
            if (isAuthError) {
                emitter.onError(new ImageLoaderFactory.AuthError(error));
            } else if (isNetworkError) {
                emitter.onError(new ImageLoaderFactory.NetworkError(error));
            } else {
                emitter.onError(error);
            }
        }
    }
}
