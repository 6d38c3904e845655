/*
 * A holder runs in two stages, each with its own handle: the download through imageLoader, then a
 * decode on the computation scheduler delivered on the main thread. A successful download records
 * the image size and starts the decode, and the decoded bitmap goes to onThumbnailLoaded.
 * cancelLoad stops whichever stage is pending. An AuthFailureError on download runs the caller's
 * retry callback.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.graphics.Bitmap;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import media.cache.ImageLoader;
import app.image.ImageDecodeRequest;
import app.image.ImageUtility;
import app.image.LoadedImage;
import app.image.Size2;

import il.co.eltevik.lupagroupa.Loggy;

import io.reactivex.rxjava3.disposables.Disposable;



import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Single;

/**
 * Image view holder for instagram images. Each image is first loaded as a byte array
 * through the image loader and then decoded manually into a bitmap.
 */
public class InstagramImageViewHolder extends ImageViewHolder
{
    /**
     * Pending download; null once it responds, fails or is cancelled.
     */
    public ImageDecodeRequest imageRequest;
    /**
     * Pending decode; null once it delivers, fails or is disposed.
     */
    public Disposable decodeSubscription;

    public InstagramImageViewHolder(GalleryUtils.Constraints constraints, View itemView)
    {
        super(constraints, itemView);
    }

    @Override
    public void cancelLoad()
    {
        // Each handle is checked and nulled, so calling this twice, or with nothing pending, does
        // nothing.
        if (imageRequest != null) {
            imageRequest.cancel();
            imageRequest = null;
        }

        if (decodeSubscription != null) {
            decodeSubscription.dispose();
            decodeSubscription = null;
        }
    }

    public void loadImage(ImageLoader imageLoader, GalleryImage image, boolean hideAndroidVersion, boolean hideYear, String epochText, Runnable retryCallback)
    {
        super.bind(image, hideAndroidVersion, hideYear, epochText);
        imageRequest = imageLoader.loadResponse(image.getUrl(), new Response.Listener<LoadedImage>()
        {
            @Override
            public void onResponse(LoadedImage response)
            {
                // Cleared first so a later cancelLoad does not cancel a request that has already
                // finished.
                imageRequest = null;
                final Size2 size = response.getSize();
                // Stores the downloaded image's size on the GalleryImage, which toGalleryImage
                // created with a 0x0 size.
                getImage().setImageSize(size);
                decodeImage(response);
            }

        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                imageRequest = null;
                Loggy.error("InstImageViewHolder", "error " + error.getMessage());
                // Only AuthFailureError triggers the callback; any other error is just logged and
                // the cell gets no thumbnail.
                if (error instanceof AuthFailureError) {
                    retryCallback.run();
                }
            }
        });
    }

    public final void decodeImage(LoadedImage response)
    {
        decodeSubscription = Single.just(response).subscribeOn(Schedulers.computation())
                .map(new Function<LoadedImage, Bitmap>()
                {
                    @Override
                    public Bitmap apply(LoadedImage loadedImage) throws Exception
                    {
                        // Decodes from the bytes, using the source width and height, toward a
                        // 600x600 target.
                        return ImageUtility.decodeBitmap(loadedImage.getBytes(), loadedImage.getSize().getWidth(), loadedImage.getSize().getHeight(), 600, 600, false);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>()
                {
                    @Override
                    public void accept(Bitmap bitmap) throws Exception
                    {
                        decodeSubscription = null;
                        onThumbnailLoaded(bitmap, 0);
                    }
                }, new Consumer<Throwable>()
                {
                    @Override
                    public void accept(Throwable throwable) throws Exception
                    {
                        // A decode failure is only logged, so the cell keeps no thumbnail.
                        decodeSubscription = null;
                        Loggy.error("InstImageViewHolder", "decode error " + throwable.getMessage());
                    }
                });
    }
}
