/*
 * Turns an image path and an ImageSource into an RxJava Observable. Remote sources go through one
 * of the held ImageLoader fetchers: createBitmapObservable and createImageObservable wrap a
 * fetcher in BitmapSubscriber or RemoteImageSubscriber. Those start the load on subscription and
 * emit one item or a mapped error. Gallery paths are read from local storage on the executor pool
 * instead. Unsupported sources yield an Observable that fails with IllegalArgumentException when
 * subscribed.
 */
package il.co.eltevik.image;

import android.content.Context;
import android.graphics.Bitmap;

import app.image.ImageUtility;
import app.image.LoadedImage;
import app.image.Size2;

import app.settings.ProcessLimits;

import media.cache.ImageLoader;

import il.co.eltevik.lupagroupa.CrashlyticsLogger;

import java.util.concurrent.Executors;

import util.DebugLog;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;



public class ImageLoaderFactory {
    public final Context context;
    public final ImageLoader picasaFetcher;
    public final ImageLoader designFetcher;
    public final ImageLoader instagramFetcher;
    public final ImageLoader textFetcher;
    public final ImageLoader personalDataFetcher;
    public final Scheduler executor;
    public final CrashlyticsLogger errorReporter;

    public ImageLoaderFactory(ImageLoader picasaFetcher,
                              ImageLoader personalDataFetcher,
                              ImageLoader designFetcher,
                              ImageLoader instagramFetcher,
                              ImageLoader textFetcher,
                              Context context,
                              CrashlyticsLogger errorReporter) {
        this.picasaFetcher = picasaFetcher;
        this.personalDataFetcher = personalDataFetcher;
        this.designFetcher = designFetcher;
        this.instagramFetcher = instagramFetcher;
        this.textFetcher = textFetcher;
        this.context = context;
        this.errorReporter = errorReporter;
        // The pool has twice ProcessLimits.REQUIRED_NUMBER_OF_PROCESSORS threads, so a value of 4
        // gives 8. Within this class, only loadGalleryImage subscribes on it.
        this.executor = Schedulers.from(Executors.newFixedThreadPool(ProcessLimits.REQUIRED_NUMBER_OF_PROCESSORS * 2));
    }

    public static Context getContext(ImageLoaderFactory factory) {
        return factory.context;
    }

    /**
     * Used by both error listeners to record load failures with this factory's reporter.
     */
    public static CrashlyticsLogger getErrorReporter(ImageLoaderFactory factory) {
        return factory.errorReporter;
    }

    /**
     * DESIGN_TILES and TEXT_PAGE both load through designFetcher. Any other source, including
     * null, gives an Observable that fails on subscription without touching a fetcher.
     */
    public Observable<Bitmap> loadBitmap(String path, ImageSource source) {
        if (source != ImageSource.DESIGN_TILES && source != ImageSource.TEXT_PAGE) {
            return Observable.error(new IllegalArgumentException("incorrect image source"));
        }
        return createBitmapObservable(designFetcher, path);
    }

    /**
     * Reads a local file on executor. Size, rotation and bytes are read in that order, and the
     * emitter's isDisposed() is checked between steps so later reads are skipped.
     */
    public final Observable<LoadedImage> loadGalleryImage(final String path) {
        return Observable.create(new ObservableOnSubscribe<LoadedImage>() {
            @Override
            public void subscribe(ObservableEmitter<LoadedImage> emitter) throws Exception {
                // A null or empty path is logged and signalled to the subscriber as an error.
                if (path == null || path.isEmpty()) {
                    DebugLog.log("empty path");
                    emitter.onError(new IllegalArgumentException("empty path"));
                    return;
                }
                ImageUtility utility = new ImageUtility();
                Size2 imageSize = utility.getImageOriginSize(context, path);
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }
                float imageRotation = utility.getImageRotationFromPath(context, path);
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }
                byte[] compressedBuffer = utility.readBytes(context, path);
                // Size, rotation and the compressed bytes are bundled unchanged into one
                // LoadedImage; no decoding happens here.
                emitter.onNext(new LoadedImage(compressedBuffer, imageSize, imageRotation));
                emitter.onComplete();
            }
        })
                .subscribeOn(executor)
                .onErrorReturn(new Function<Throwable, LoadedImage>() {
                    @Override
                    public LoadedImage apply(Throwable error) throws Exception {
                        // Any error, including the empty-path one, is wrapped with the path,
                        // recorded and thrown again. Because the function throws, the subscriber
                        // still receives an error instead of a fallback LoadedImage.
                        Exception exception = new Exception("Load gallery image error: " + path, error);
                        errorReporter.recordException(exception);
                        throw exception;
                    }
                });
    }

    /**
     * Each remote source maps to its own fetcher, and GALLERY is read locally. NONE, DESIGN_TILES,
     * TEXT_PAGE and null reach the final branch and fail on subscription.
     */
    public Observable<LoadedImage> loadImage(String path, ImageSource source) {
        if (source == ImageSource.PICASA) {
            return createImageObservable(picasaFetcher, path);
        } else if (source == ImageSource.GALLERY) {
            return loadGalleryImage(path);
        } else if (source == ImageSource.INSTAGRAM) {
            return createImageObservable(instagramFetcher, path);
        } else if (source == ImageSource.LUPA_PERSONAL_DATE) {
            return createImageObservable(personalDataFetcher, path);
        } else {
            return Observable.error(new IllegalArgumentException("incorrect image source"));
        }
    }

    /**
     * Uses textFetcher with no source check. This differs from loadBitmap, which serves TEXT_PAGE
     * through designFetcher.
     */
    public Observable<LoadedImage> loadTextImage(String path) {
        return createImageObservable(textFetcher, path);
    }

    /**
     * Nothing loads until subscription. No scheduler is applied, so the loader is called on the
     * subscribing thread.
     */
    public final Observable<Bitmap> createBitmapObservable(ImageLoader fetcher, final String path) {
        return Observable.create(new BitmapSubscriber(this, fetcher, path));
    }

    public final Observable<LoadedImage> createImageObservable(ImageLoader fetcher, final String path) {
        return Observable.create(new RemoteImageSubscriber(this, fetcher, path));
    }


    /**
     * Emitted by the error listeners when a Volley error carries no HTTP response; the original
     * error is kept as the cause.
     */
    public static class NetworkError extends Exception {
        public NetworkError(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Emitted when the Volley error is an AuthFailureError, and takes precedence over
     * NetworkError.
     */
    public static class AuthError extends Exception {
        public AuthError(Throwable cause) {
            super(cause);
        }
    }

}
