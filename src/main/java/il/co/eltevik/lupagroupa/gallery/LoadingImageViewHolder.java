/*
 * An image cell that fetches its own thumbnail on bind and passes the result to onThumbnailLoaded
 * on the main thread. The subscription is stored in loadDisposable. cancelLoad disposes of it, and
 * reset calls cancelLoad at the start of every bind and on recycle, so a load still running for a
 * previous image is dropped.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.view.View;

import app.image.ThumbnailLoader;

import il.co.eltevik.lupagroupa.Loggy;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;



public class LoadingImageViewHolder extends ImageViewHolder {
    public Disposable loadDisposable;
    
    public LoadingImageViewHolder(GalleryUtils.Constraints constraints, View itemView) {
        super(constraints, itemView);
    }

    @Override
    public void bind(GalleryImage img, boolean selected, boolean forceDeselected, String warningMessage) {
        super.bind(img, selected, forceDeselected, warningMessage);

        // The image id must parse as a long; an id that is not numeric makes Long.parseLong throw
        // NumberFormatException before any load starts.
        loadDisposable = ThumbnailLoader.loadThumbnail(getContext(), Long.parseLong(img.getImageId()), img.getUrl(), img.getContentType(), false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ThumbnailLoader.ThumbnailResult>() {

                    @Override
                    public void accept(ThumbnailLoader.ThumbnailResult thumbnailLoaderResult) throws Exception {
                        // Clearing the field before updating the views records that no load is
                        // pending.
                        loadDisposable = null;
                        onThumbnailLoaded(thumbnailLoaderResult.getBitmap(), thumbnailLoaderResult.getRotation());
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error only clears the field and logs it, so the cell keeps its
                        // placeholder and onThumbnailLoaded is never called.
                        loadDisposable = null;
                        Loggy.errorThrowable("GalleryImageViewHolder", "error while load thumbnail ", throwable);
                    }
                });

    }

    @Override
    public void cancelLoad() {
        if(loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
    }

}
