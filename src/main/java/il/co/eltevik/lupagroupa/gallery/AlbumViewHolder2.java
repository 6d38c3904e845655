/*
 * Holds the views of one album row and runs its asynchronous thumbnail load. loadThumbnail resets
 * the image to a placeholder and shows the status icon only for video MIME types. It then
 * subscribes to ThumbnailLoader and applies the bitmap and rotation on the main thread. The
 * subscription is kept in pendingLoad, so a new load or clearThumbnail disposes of it first.
 * Without that, a slow earlier load could finish later and overwrite the image of the album that
 * is now bound.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageUtility;
import app.image.ThumbnailLoader;

import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.ViewIds;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;



public class AlbumViewHolder2 extends RecyclerView.ViewHolder {
    public ImageView thumbnail;
    public ImageView hiddenIcon;
    public TextView titleView;
    public TextView countView;
    public ImageView statusIcon;
    public Disposable pendingLoad;

    public AlbumViewHolder2(View itemView) {
        super(itemView);

        thumbnail = itemView.findViewById(ViewIds.albumThumbnail);
        hiddenIcon = itemView.findViewById(ViewIds.albumHiddenIcon);
        titleView = itemView.findViewById(ViewIds.albumTitle);
        countView = itemView.findViewById(ViewIds.albumCount);
        statusIcon = itemView.findViewById(ViewIds.albumStatusIcon);
        // Both icons start hidden; only the status icon is changed later, by loadThumbnail, and
        // nothing in this class shows the hidden icon.
        statusIcon.setVisibility(View.GONE);
        hiddenIcon.setVisibility(View.GONE);
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getCountView() {
        return countView;
    }

    public void loadThumbnail(long id, String uriString, String mimeType) {
        // Disposing first means only the newest request for this row can still deliver a bitmap.
        if(pendingLoad != null) {
            pendingLoad.dispose();
            pendingLoad = null;
        }
        // The placeholder and zero rotation are set before loading, so the row never keeps the
        // previous album's image or rotation while the new load runs.
        thumbnail.setImageResource(DrawableIds.thumbnailPlaceholder);
        thumbnail.setRotation(0.0f);

        // the status icon is shown only for videos
        if(ImageUtility.isVideoMimeType(mimeType)) {
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.GONE);
        }

        Context context = thumbnail.getContext().getApplicationContext();
        pendingLoad = ThumbnailLoader.loadThumbnail(context, id, uriString, mimeType, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ThumbnailLoader.ThumbnailResult>() {
                    @Override
                    public void accept(ThumbnailLoader.ThumbnailResult thumbnailResult) throws Exception {
                        // Clearing the field on success or on error records that nothing is
                        // pending, so a later dispose has nothing left to cancel.
                        pendingLoad = null;
                        thumbnail.setImageBitmap(thumbnailResult.getBitmap());
                        thumbnail.setRotation(thumbnailResult.getRotation());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        pendingLoad = null;
                        // On error the row keeps the placeholder set before the load started.
                        Loggy.errorThrowable("GalleryAlbumHolder", "error while load thumbnail ", throwable);
                    }
                });
    }

    public void clearThumbnail() {
        if(pendingLoad != null) {
            pendingLoad.dispose();
            pendingLoad = null;
        }
        // Unlike loadThumbnail, this leaves the view empty instead of showing the placeholder.
        thumbnail.setImageDrawable(null);
    }

}
