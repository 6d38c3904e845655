/*
 * Tells a MediaLayer that its image request has finished. A ready resource and a failure both
 * invoke the same onLayerLoad callback, so the layer proceeds either way and cannot tell which
 * outcome occurred. Unlike ImageLoadListener, the failure path calls back directly on whichever
 * thread delivers it.
 */
package peltedor.layer.callbacks;

import android.graphics.drawable.Drawable;

import com.fentavio.peltedor.storylypresenter.storylylayer.MediaLayer;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import imagerequest.ImageRequestListener;
import imagetarget.ImageTarget;

import org.jetbrains.annotations.Nullable;

public final class LayerLoadListener implements ImageRequestListener {
    public final MediaLayer layer;

    public LayerLoadListener(MediaLayer mediaLayer) {
        this.layer = mediaLayer;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, ImageTarget target, DataSource dataSource, boolean isFirstResource) {
        Drawable drawable = (Drawable) resource;
        this.layer.getOnLayerLoad$peltedor_release().invoke();
        return false;
    }

    @Override
    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @Nullable ImageTarget target, boolean isFirstResource) {
        this.layer.getOnLayerLoad$peltedor_release().invoke();
        return false;
    }
}
