/*
 * Adapter for Instagram images that keys each item by its image id, uses the CREATE date kind, and
 * leaves loading to InstagramImageViewHolder with the single ImageLoader it was given.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import media.cache.ImageLoader;

public class InstagramGalleryAdapter extends SectionedGalleryAdapter<InstagramImageViewHolder>
{
    public final ImageLoader loader;

    public InstagramGalleryAdapter(Context context, GalleryMode mode, int maxFilesCount,
                                   GalleryUtils.Constraints constraints, ImageLoader loader, SectionedGalleryAdapter.GalleryListener listener)
    {
        super(context, mode, maxFilesCount, constraints, listener,
                GalleryImage.DateFieldKind.CREATE);
        this.loader = loader;
    }

    @Override
    public String getKey(GalleryImage galleryImage)
    {
        return galleryImage.getImageId();
    }

    @Override
    public void bindItem(@NonNull InstagramImageViewHolder holder, GalleryImage image, boolean hideAndroidVersion, boolean hideYear, String epochText)
    {
        // The holder runs this Runnable when a download fails with AuthFailureError, so the
        // listener is told the items changed.
        holder.loadImage(loader, image, hideAndroidVersion, hideYear, epochText, new Runnable()
        {
            @Override
            public void run()
            {
                listener.onItemsChanged();
            }
        });
    }

    @Override
    public InstagramImageViewHolder createHolder(View itemView)
    {
        return new InstagramImageViewHolder(constraints, itemView);
    }
}
