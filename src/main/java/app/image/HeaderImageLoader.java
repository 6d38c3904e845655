/*
 * Volley ImageLoader that builds HeadersImageRequest objects in place of Volley's default image
 * request, so each fetch can send extra HTTP headers. Headers are read from the optional
 * HeaderProvider each time a request is built. Success and failure are routed back to Volley's
 * callbacks under the same cache key.
 */
package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import media.cache.ImageLoader;

public class HeaderImageLoader extends com.android.volley.toolbox.ImageLoader {
    /**
     * May be null; requests then carry only Volley's default headers.
     */
    public final ImageLoader.HeaderProvider headersProvider;

    public HeaderImageLoader(final com.android.volley.RequestQueue queue, final com.android.volley.toolbox.ImageLoader.ImageCache imageCache, ImageLoader.HeaderProvider headersProvider) {
        super(queue, imageCache);
        this.headersProvider = headersProvider;
    }

    @Override
    public Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, final String cacheKey) {
        // Decodes with RGB_565, which uses two bytes per pixel and has no alpha channel, so
        // transparent areas lose their transparency.
        return new HeadersImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        }, headersProvider != null ? headersProvider.getRequestHeaders() : null);
    }
}
