package il.co.eltevik.image;

import android.graphics.Bitmap;

import media.cache.ImageLoader;

import g5.j_2;

import ln.k_2;

/**
 * Bitmap counterpart of RemoteImageSubscriber, where a null request means done or cancelled.
 */
class BitmapSubscriber implements k_2<Bitmap> {
    final ImageLoaderFactory factory;
    private final ImageLoader loader;
    final String path;
    private j_2 request;

    public BitmapSubscriber(ImageLoaderFactory factory, ImageLoader loader, String path) {
        this.factory = factory;
        this.loader = loader;
        this.path = path;
    }

    /**
     * The emitter type is written as ln.j_2 because the imported j_2 here is g5.j_2, the request
     * type.
     */
    public void a(ln.j_2<Bitmap> emitter2) throws Exception {
        emitter2.a(new BitmapCanceller(this));
        request = loader.loadImage(path, new BitmapListener(this, emitter2), new BitmapErrorListener(this, emitter2));
    }

    public j_2 getRequest() {
        return request;
    }

    public void setRequest(j_2 request) {
        this.request = request;
    }
}
