/*
 * View holder for one image in the strip. It loads the thumbnail asynchronously and draws the
 * bitmap with its reported rotation on the main thread. Each bind or recycle disposes the previous
 * load first, so a late result for an old URI is not drawn into a reused holder. loadDisposable
 * holds the pending load and is cleared when that load finishes or fails.
 */
package album.images;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import io.reactivex.rxjava3.disposables.Disposable;

import app.image.ThumbnailLoader;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import recycler.BaseImageViewHolder;

import io.reactivex.rxjava3.functions.Consumer;

public class ImageViewHolder2 extends BaseImageViewHolder {

    public final ImageView thumbnail;
    public final View clickView;
    public Uri uri;
    public Disposable loadDisposable;

    public ImageViewHolder2(View itemView) {
        super(itemView);
        thumbnail = itemView.findViewById(LupaGroupResourceIds.thumbnailImage);
        clickView = itemView.findViewById(LupaGroupResourceIds.thumbnailClickArea);
    }

    @Override
    public void onRecycled() {
        super.onRecycled();
        cancelLoad();
    }

    public void bind(Uri uri) {
        // Cancels before switching uri so the old load cannot overwrite the new image.
        cancelLoad();
        this.uri = uri;
        // Results are moved to the main thread because they change the ImageView.
        loadDisposable = ThumbnailLoader.loadThumbnail(itemView.getContext(), 0L, this.uri.toString(), null, false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ThumbnailLoader.ThumbnailResult>() {
                    @Override
                    public void accept(ThumbnailLoader.ThumbnailResult result) throws Exception {
                        // Cleared on completion so cancelLoad later has nothing to dispose.
                        loadDisposable = null;
                        thumbnail.setImageBitmap(result.getBitmap());
                        thumbnail.setRotation(result.getRotation());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loadDisposable = null;
                        // A failed load is only logged.
                        Loggy.errorThrowable("AlbumChooseImageViewHolder", "error while load thumbnail ", throwable);
                    }
                });
    }

    public void cancelLoad() {
        // Skips loads that are already finished or disposed.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
    }

    public View getClickView() {
        return clickView;
    }

    public Uri getUri() {
        return uri;
    }
}
