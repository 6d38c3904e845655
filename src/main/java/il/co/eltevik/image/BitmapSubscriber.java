/*
 * Starts one bitmap load per subscription through an ImageLoader and holds the in-flight request.
 * BitmapCanceller, BitmapListener and BitmapErrorListener share that request: subscribe stores it,
 * and whichever of them runs first clears it.
 */
package il.co.eltevik.image;

import android.graphics.Bitmap;

import media.cache.ImageLoader;

import com.android.volley.toolbox.ImageRequest;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;


class BitmapSubscriber implements ObservableOnSubscribe<Bitmap> {
    final ImageLoaderFactory factory;
    private final ImageLoader loader;
    final String path;
    /**
     * Set by subscribe to the loader's request and set back to null on cancel, success or error.
     * The listener emits only while it is non-null.
     */
    private ImageRequest request;

    public BitmapSubscriber(ImageLoaderFactory factory, ImageLoader loader, String path) {
        this.factory = factory;
        this.loader = loader;
        this.path = path;
    }

    public void subscribe(ObservableEmitter<Bitmap> emitter) throws Exception {
        emitter.setCancellable(new BitmapCanceller(this));
        // The listeners also read factory and path from this object, to report failures.
        request = loader.loadImage(path, new BitmapListener(this, emitter), new BitmapErrorListener(this, emitter));
    }

    public ImageRequest getRequest() {
        return request;
    }

    public void setRequest(ImageRequest request) {
        this.request = request;
    }
}
