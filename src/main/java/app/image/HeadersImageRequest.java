/*
 * Volley ImageRequest that adds a caller-supplied header map on top of the headers the base
 * request already sends.
 */
package app.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

public class HeadersImageRequest extends com.android.volley.toolbox.ImageRequest {
    /**
     * Null or empty means no extra headers are added.
     */
    public Map<String, String> headers;

    public HeadersImageRequest(
            final String url,
            final Response.Listener<Bitmap> listener,
            final int maxWidth,
            final int maxHeight,
            final ImageView.ScaleType scaleType,
            final Bitmap.Config decodeConfig,
            final Response.ErrorListener errorListener,
            final Map<String, String> headers) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);

        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // With no extra headers, the base headers are returned unchanged.
        if (headers == null || headers.isEmpty())
            return super.getHeaders();

        // A new map is filled so the base map is not modified; adding this.headers last lets
        // caller values replace base values on duplicate keys.
        Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(super.getHeaders());
        headers.putAll(this.headers);
        return headers;
    }
}
