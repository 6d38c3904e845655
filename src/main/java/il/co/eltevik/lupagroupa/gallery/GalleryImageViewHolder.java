/*
 * Image cell holder that adds Volley thumbnail loading on top of ImageViewHolder. bindThumbnail
 * binds the base cell and stores the request in thumbRequest, and cancelLoad cancels that request.
 * A loaded bitmap is handed to onThumbnailLoaded. Of all failures, only an authentication failure
 * runs the caller's error callback.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import imagecache.ImageCacheManager;

import il.co.eltevik.lupagroupa.Loggy;

public class GalleryImageViewHolder extends ImageViewHolder {
    public GalleryImageViewHolder(GalleryUtils.Constraints constraints, View itemView) {
        super(constraints, itemView);
    }

    public ImageLoader.ImageContainer thumbRequest;

    @Override
    public void cancelLoad() {
        if (thumbRequest != null) {
            thumbRequest.cancelRequest();
            thumbRequest = null;
        }
    }

    /**
     * Overwrites thumbRequest without cancelling it, so an earlier request has to be ended through
     * cancelLoad first. getThumbUrl() is passed to Volley as it is.
     */
    public void bindThumbnail(ImageCacheManager imageLoader,
                              GalleryImage image,
                              boolean highlighted, boolean loading,
                              String album, Runnable error) {
        super.bind(image, highlighted, loading, album);

        String thumbnailUrl = image.getThumbUrl();
        thumbRequest = imageLoader.getImageLoader().get(thumbnailUrl,
                new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        if (bitmap != null) {
                            thumbRequest = null;
                            onThumbnailLoaded(bitmap, 0);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error0) {
                        thumbRequest = null;
                        Loggy.error("GPImageViewHolder", "error " + error0.getMessage());
                        // Every other error is only logged. The error Runnable runs just for
                        // AuthFailureError, for example when credentials are rejected.
                        if (error0 instanceof AuthFailureError) {
                            error.run();
                        }
                    }
                });
    }

}
