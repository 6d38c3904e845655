/*
 * A sectioned gallery adapter that groups images by their creation date and identifies each image
 * by its image id. Binding passes the image cache, the image, its selection and availability flags
 * and any details text to the holder. The holder's callback then tells the gallery listener that
 * items changed.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import imagecache.ImageCacheManager;

public class CreateDateGalleryAdapter extends SectionedGalleryAdapter<GalleryImageViewHolder> {
    public ImageCacheManager source;

    public CreateDateGalleryAdapter(Context context, GalleryMode mode, int year, GalleryUtils.Constraints constraints, ImageCacheManager source, SectionedGalleryAdapter.GalleryListener listener2) {
        super(context, mode, year, constraints, listener2, GalleryImage.DateFieldKind.CREATE);
        this.source = source;
    }

    @Override
    public String getKey(GalleryImage image) {
        return image.getImageId();
    }

    @Override
    public void bindItem(@NonNull GalleryImageViewHolder holder, GalleryImage galleryImage, boolean selected, boolean unavailable, String warning) {
        holder.bindThumbnail(source, galleryImage, selected, unavailable, warning, new Runnable() {
            @Override
            public void run() {
                listener.onItemsChanged();
            }
        });
    }

    @Override
    public GalleryImageViewHolder createHolder(View view) {
        // Every holder shares this adapter's constraints, which it uses to check each image's
        // status.
        return new GalleryImageViewHolder(this.constraints, view);
    }
}
