/*
 * Adapts the sectioned gallery adapter to plain gallery images. Each item is keyed by its URL,
 * each holder is a LoadingImageViewHolder built with the adapter's shared constraints, and binding
 * passes the item and its animation, alternate-bitmap and key arguments straight to the holder.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

public class GalleryImageAdapter extends SectionedGalleryAdapter<LoadingImageViewHolder>
{
    public GalleryImageAdapter(final Context context, final GalleryMode galleryMode, final int annualMonthCount, final GalleryUtils.Constraints constraints, final GalleryListener galleryListener, GalleryImage.DateFieldKind dateFieldKind)
    {
        super(context, galleryMode, annualMonthCount, constraints, galleryListener, dateFieldKind);
    }


    @Override
    public String getKey(final GalleryImage item)
    {
        // Two items with the same URL get the same key.
        return item.getUrl();
    }


    @Override
    public void bindItem(@NonNull final LoadingImageViewHolder holder, final GalleryImage item, final boolean shouldAnimate, final boolean enableAltBitmap, final String keyID)
    {
        holder.bind(item, shouldAnimate, enableAltBitmap, keyID);
    }


    @Override
    public LoadingImageViewHolder createHolder(final View view)
    {
        return new LoadingImageViewHolder(constraints, view);
    }
}
