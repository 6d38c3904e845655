/*
 * Loads images through a Volley RequestQueue that reads and writes a CopyingDiskCache in cacheDir,
 * whose cached entries never report expiry. The HeaderProvider serves twice: as the HurlStack URL
 * rewriter and as the source of per-request headers. loadImage and loadResponse build a request,
 * give it a fresh retry policy and enqueue it, and load wraps loadResponse in an RxJava Single.
 */
package media.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;

import app.image.HeadersImageRequest;
import app.image.ImageDecodeRequest;
import app.image.LoadedImage;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;
import java.util.Map;

public class ImageLoader {
    public int cacheSize;
    public String cacheDir;
    public RequestQueue requestQueue;
    public CopyingDiskCache diskCache;

    public HeaderProvider headerProvider;


    public ImageLoader(int cacheSize, String cacheDir, HeaderProvider headerProvider) {
        this.cacheSize = cacheSize;
        this.cacheDir = cacheDir;

        BasicNetwork stack = new BasicNetwork(new HurlStack(headerProvider));

        File f = new File(this.cacheDir);
        this.diskCache = new CopyingDiskCache(f, cacheSize);

        requestQueue = new RequestQueue(diskCache, stack);
        this.headerProvider = headerProvider;
        // start() launches the cache and network dispatchers; requests added before it wait in the
        // queue.
        requestQueue.start();

    }


    public void clearCache() {
        // Clearing goes through the queue, so it runs on a dispatcher thread rather than the
        // caller's; null means no completion callback.
        requestQueue.add(new ClearCacheRequest(
                this.diskCache, null
        ));
    }

    public final RetryPolicy createRetryPolicy() {
        // 30 000 ms first timeout and up to 3 retries, each adding twice the current timeout: 30
        // s, 90 s, 270 s, 810 s. A new instance is made per request, since the policy counts its
        // own attempts.
        return new DefaultRetryPolicy(30 * 1000 /* 30 sec */, 3, 2f);
    }

    public void invalidate(String url) {
        this.diskCache.remove(url);
    }


    public ImageRequest loadImage(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {

        // A max width and height of 0 make ImageRequest decode at full size, so the scale type has
        // no effect.
        HeadersImageRequest request = new HeadersImageRequest(
                url, listener,
                0, 0, ImageView.ScaleType.FIT_XY,
                null, errorListener, headerProvider != null ? headerProvider.getRequestHeaders() : null
        );


        request.setRetryPolicy(createRetryPolicy());

        requestQueue.add(request);


        return request;
    }

    public ImageDecodeRequest loadResponse(String url, Response.Listener<LoadedImage> listener, Response.ErrorListener errorListener) {
        ImageDecodeRequest request = new ImageDecodeRequest(
                url, listener,
                errorListener,
                headerProvider != null ? headerProvider.getRequestHeaders() : null
        );

        request.setRetryPolicy(createRetryPolicy());

        requestQueue.add(request);

        return request;
    }


    /**
     * The image at url with its pixel size and rotation; disposing cancels the request.
     */
    public io.reactivex.rxjava3.core.Single<LoadedImage> load(String url) {
        return io.reactivex.rxjava3.core.Single.create(emitter -> {
            ImageDecodeRequest request = loadResponse(url, emitter::onSuccess, emitter::onError);
            emitter.setCancellable(request::cancel);
        });
    }

    /**
     * getRequestHeaders defaults to null, so implementing only the HurlStack hook is enough.
     */
    public interface HeaderProvider extends HurlStack.UrlRewriter {
        default Map<String, String> getRequestHeaders() {
            return null;
        }
    }
}
