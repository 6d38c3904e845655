/*
 * Holds the views of one album row in a RecyclerView and fills them from an Album2. The album
 * thumbnail is fetched through the Volley ImageLoader of an ImageCacheManager. The request in
 * flight is kept in thumbRequest, which bind, loadThumbnail and recycle share. Before a row shows
 * something else, that request is cancelled, so a late response for an earlier album does not
 * paint this row. An album whose album URL is empty gets a fixed placeholder image and no count
 * instead of a thumbnail.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import imagecache.ImageCacheManager;
import photos.network.Album2;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;

public class AlbumViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumbnailView;
    public ImageView placeholderView;
    public TextView titleView;
    public TextView countView;
    public ImageView overlayView;
    public ImageLoader.ImageContainer thumbRequest;

    public AlbumViewHolder(View itemView) {
        super(itemView);
        thumbnailView = itemView.findViewById(R.id.gallery_album_thumbnail_id);
        placeholderView = itemView.findViewById(R.id.gallery_album_thumbnail_placeholder_id);
        titleView = itemView.findViewById(R.id.gallery_album_title_id);
        countView = itemView.findViewById(R.id.gallery_album_image_count_id);

        overlayView = itemView.findViewById(R.id.gallery_album_thumbnail_overlay_id);
        // The overlay is hidden once here, and nothing else in this holder changes it.
        overlayView.setVisibility(View.GONE);
    }


    /**
     * Chooses one of two layouts by whether getAlbumUrl() is empty. If empty, it shows the
     * empty-album placeholder and hides the count and thumbnail. Otherwise it shows the count and
     * the thumbnail view, then starts loading. getAlbumUrl() must not return null, because
     * isEmpty() is called on it.
     */
    public void bind(Album2 album, ImageCacheManager imageLoader) {
        titleView.setText(album.getName());
        if (album.getAlbumUrl().isEmpty()) {
            // The empty branch never reaches loadThumbnail, which would otherwise cancel the old
            // request, so it is cancelled here.
            if (thumbRequest != null) {
                thumbRequest.cancelRequest();
                thumbRequest = null;
            }
            countView.setText("");
            countView.setVisibility(View.GONE);
            placeholderView.setImageResource(R.drawable.album_empty_placeholder);
            placeholderView.setVisibility(View.VISIBLE);
            thumbnailView.setImageBitmap(null);
            thumbnailView.setVisibility(View.GONE);
        } else {
            countView.setText(String.valueOf(album.getImageCount()));
            countView.setVisibility(View.VISIBLE);
            thumbnailView.setImageResource(R.drawable.album_thumbnail_frame);
            thumbnailView.setVisibility(View.VISIBLE);
            placeholderView.setVisibility(View.GONE);
            loadThumbnail(imageLoader, album.getThumbnailUrl());
        }
    }

    /**
     * Replaces any earlier request with one for thumbnailUrl and shows the loading placeholder
     * meanwhile. A null URL keeps that placeholder and starts no request.
     */
    public void loadThumbnail(ImageCacheManager imageLoader, String thumbnailUrl) {
        if (thumbRequest != null) {
            thumbRequest.cancelRequest();
            thumbRequest = null;
        }
        thumbnailView.setImageResource(R.drawable.image_loading_placeholder);
        if (thumbnailUrl != null) {
            thumbRequest = imageLoader.getImageLoader().get(thumbnailUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null) {
                        thumbRequest = null;
                        thumbnailView.setImageBitmap(bitmap);
                        thumbnailView.setVisibility(View.VISIBLE);
                        placeholderView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the loading placeholder stays up and the error is only logged.
                    thumbRequest = null;
                    Loggy.error("GPAlbumViewHolder", "load thumb " + error.getMessage());
                }
            });
        }
    }

    /**
     * Called from the adapter's onViewRecycled. It drops the pending request and the image, so a
     * reused row starts blank.
     */
    public void recycle() {
        if (thumbRequest != null) {
            thumbRequest.cancelRequest();
            thumbRequest = null;
        }
        thumbnailView.setImageDrawable(null);
    }
}
