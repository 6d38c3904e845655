/*
 * Reports the outcome of an image request to an ImageLayer. A ready resource invokes the layer's
 * image-ready callback directly. A failure posts the layer's load-fail callback to the main thread
 * through the static helper notifyLoadFailed.
 */
package peltedor.layer.callbacks;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.fentavio.peltedor.storylypresenter.storylylayer.ImageLayer;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import imagerequest.ImageRequestListener;
import imagetarget.ImageTarget;

import org.jetbrains.annotations.Nullable;

public final class ImageLoadListener implements ImageRequestListener {
    public final ImageLayer layer;

    public ImageLoadListener(ImageLayer imageLayer) {
        this.layer = imageLayer;
    }

    /**
     * Static so that the posted lambda can call it with the layer captured from this listener.
     */
    public static final void notifyLoadFailed(ImageLayer $this) {
        $this.getOnLayerLoadFail$peltedor_release().invoke();
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, ImageTarget target, DataSource dataSource, boolean isFirstResource) {
        Drawable drawable = (Drawable)resource;
        this.layer.getOnImageReady$peltedor_release().invoke();
        return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @Nullable ImageTarget target, boolean isFirstResource) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            notifyLoadFailed(this.layer);
        });
        return false;
    }
}
