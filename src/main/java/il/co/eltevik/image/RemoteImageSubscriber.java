/*
 * Starts one LoadedImage load per subscription through the loader's loadResponse. It keeps the
 * in-flight ImageDecodeRequest that RemoteImageCanceller and both listeners read and clear. The
 * factory and path fields are also read by RemoteImageErrorListener for reporting.
 */
package il.co.eltevik.image;

import app.image.ImageDecodeRequest;
import app.image.LoadedImage;

import media.cache.ImageLoader;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;


class RemoteImageSubscriber implements ObservableOnSubscribe<LoadedImage> {
    final ImageLoaderFactory factory;
    private final ImageLoader loader;
    final String path;
    /**
     * Non-null from subscribe until the first cancel, success or error clears it.
     * RemoteImageListener emits only while it is set.
     */
    private ImageDecodeRequest request;

    public RemoteImageSubscriber(ImageLoaderFactory factory, ImageLoader loader, String path) {
        this.factory = factory;
        this.loader = loader;
        this.path = path;
    }

    public void subscribe(ObservableEmitter<LoadedImage> emitter) throws Exception {
        emitter.setCancellable(new RemoteImageCanceller(this));
        // The listeners capture this object and the emitter, so they reach the shared request
        // field through the getter and setter.
        request = loader.loadResponse(path, new RemoteImageListener(this, emitter), new RemoteImageErrorListener(this, emitter));
    }

    public ImageDecodeRequest getRequest() {
        return request;
    }

    public void setRequest(ImageDecodeRequest request) {
        this.request = request;
    }
}
