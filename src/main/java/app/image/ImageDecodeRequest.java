/*
 * Volley GET request that keeps the raw response bytes instead of decoding pixels. It reads only
 * the image bounds and the rotation and delivers them as a LoadedImage. Cache metadata is parsed
 * from the response headers. parseNetworkResponse runs decodeImage and turns an OutOfMemoryError
 * into a ParseError. deliverResponse passes the result to the listener, and getHeaders merges
 * extra headers in the same way as HeadersImageRequest.
 */
package app.image;

import android.graphics.BitmapFactory;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.util.HashMap;
import java.util.Map;

public class ImageDecodeRequest extends Request<LoadedImage> {
    public Response.Listener<LoadedImage> listener;
    public Map<String, String> headers;

    public ImageDecodeRequest(
            final String url,
            final Response.Listener<LoadedImage> listener,
            final Response.ErrorListener errorListener,
            final Map<String, String> headers) {
        super(Method.GET, url, errorListener);

        this.listener = listener;
        this.headers = headers;
    }

    private Response<LoadedImage> decodeImage(final com.android.volley.NetworkResponse response) {
        final byte[] data = response.data;

        // read image size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, BitmapFactory allocates no pixels and only fills outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // For bytes BitmapFactory cannot read, these stay -1 and the request still succeeds with
        // that size.
        final int width = options.outWidth;
        final int height = options.outHeight;
        // The size is the stored, unrotated size; rotation is carried separately so consumers can
        // apply it.
        final Size2 size = new Size2(width, height);

        // read image rotation
        final float rotation = ImageUtility.getImageRotation(data);

        // The cache entry is derived from the response's HTTP caching headers, so Volley caches
        // the raw bytes.
        return Response.success(new LoadedImage(data, size, rotation), com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Response<LoadedImage> parseNetworkResponse(com.android.volley.NetworkResponse response) {
        try {
            return decodeImage(response);
        } catch (OutOfMemoryError e) {
            // The error travels to the ErrorListener as a ParseError wrapping the
            // OutOfMemoryError, instead of the error propagating out of the request.
            VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(LoadedImage response) {
        // listener is used without a null check, so it must be supplied.
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers == null || headers.isEmpty())
            return super.getHeaders();

        final Map<String, String> headers = new HashMap<String, String>();
        headers.putAll(super.getHeaders());
        headers.putAll(this.headers);
        return headers;
    }
}
