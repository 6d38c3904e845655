/*
 * Volley error callback for one remote LoadedImage load. It sorts the failure into the error types
 * ImageLoaderFactory declares and records it with the factory's reporter under the requested path.
 */
package il.co.eltevik.image;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import il.co.eltevik.lupagroupa.Loggy;
import io.reactivex.rxjava3.core.ObservableEmitter;


/**
 * Clears the request unconditionally, then reports and maps the error only when the emitter is
 * not disposed.
 */
class RemoteImageErrorListener implements Response.ErrorListener {
    private final RemoteImageSubscriber subscriber;
    private final ObservableEmitter emitter;

    public RemoteImageErrorListener(RemoteImageSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        subscriber
                .setRequest(null);
        if (!emitter.isDisposed()) {
            // AuthFailureError is checked before the missing-response test. An auth failure
            // without an HTTP reply therefore becomes AuthError, a null networkResponse otherwise
            // becomes NetworkError, and anything else is emitted as the original VolleyError.
            boolean isAuthError = error instanceof AuthFailureError;
            boolean isNetworkError = error.networkResponse == null;
            Loggy.error("ImageLoaderFactory", " volley error " + error.toString());
            // The report wraps the Volley error as the cause and names the path, so the reporter
            // can tell which image failed.
            ImageLoaderFactory.getErrorReporter(subscriber.factory).recordException(new Exception("Load image error: " + subscriber.path, error));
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
