/*
 * Builds a one-shot RxJava Observable that finds a thumbnail for a media item and the rotation to
 * apply to it. Videos use the MediaStore video thumbnail; images use the MediaStore image
 * thumbnail unless loadForView is set or the image is PNG or WebP, in which case the file is
 * decoded through ImageUtility.decodeSampledBitmap and transparent results are flattened onto
 * white. Rotation is read from the file's EXIF data only for decoded images, and for MediaStore
 * image thumbnails on API 28 and below. Each subscription emits one ThumbnailResult, whose bitmap
 * may be null, and then completes.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import il.co.eltevik.lupagroupa.Loggy;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Loads a thumbnail for an image or video together with the rotation to apply to it.
 */
public class ThumbnailLoader {
    /**
     * Pairs the bitmap with the rotation in degrees that the consumer should apply; the bitmap is
     * null when no source produced one.
     */
    public static class ThumbnailResult {
        public Bitmap bitmap;
        public float rotation;

        public ThumbnailResult(Bitmap bitmap, float rotation) {
            this.bitmap = bitmap;
            this.rotation = rotation;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public float getRotation() {
            return rotation;
        }
    }

    /**
     * PNG and WebP are the formats treated as possibly transparent; a null type counts as opaque.
     */
    public static boolean isTransparentMimeType(String mimeType) {
        return mimeType != null &&
                (mimeType.equalsIgnoreCase("image/png") ||
                 mimeType.equalsIgnoreCase("image/webp"));
    }

    public static boolean isTransparentCandidate(String mimeType) {
        return isTransparentMimeType(mimeType);
    }

    /**
     * Default entry point, running the work on the computation scheduler.
     */
    public static Observable<ThumbnailResult> loadThumbnail(
            Context context, long mediaId, String filePath,
            String mimeType, boolean loadForView) {
        return loadThumbnailOn(context, mediaId, filePath, mimeType,
                loadForView, Schedulers.computation());
    }

    /**
     * Nothing runs until subscription, and then it runs on subscribeOn.
     */
    public static Observable<ThumbnailResult> loadThumbnailOn(
            Context context, long mediaId, String filePath,
            String mimeType, boolean loadForView, Scheduler subscribeOn) {
        return Observable.create(new ObservableOnSubscribe<ThumbnailResult>() {
            @Override
            public void subscribe(ObservableEmitter<ThumbnailResult> emitter) throws Exception {
                ImageUtility imageUtility = new ImageUtility();
                boolean isVideo = ImageUtility.isVideoMimeType(mimeType);

                boolean loadFromFile = false;
                Bitmap bitmap = null;
                float rotation = 0f;

                try {
                    // Images loaded for view skip the MediaStore thumbnail and go straight to
                    // decoding the file below.
                    if (isVideo) {
                        bitmap = imageUtility.getVideoThumbnail(mediaId, context);
                    } else if (!loadForView) {
                        bitmap = imageUtility.getImageThumbnail(mediaId, context);
                    }
                } catch (RuntimeException e) {
                    Loggy.verbose("ThumbnailLoadTask",
                            "Cannot get thumbnail for mediaId: " + mediaId);
                }

                if (emitter.isDisposed()) {
                    emitter.onComplete();
                }

                if (!isVideo) {
                    boolean isTransparentImage = isTransparentCandidate(mimeType);
                    if (bitmap != null && !isTransparentImage) {
                        // On API 28 and below the MediaStore thumbnail gets the file's rotation
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                            loadFromFile = true;
                        }
                    } else {
                        // This value only feeds the log line; loadFromFile is set to true at the
                        // end of this branch in every case.
                        loadFromFile = bitmap == null;
                        Loggy.debug("ThumbnailLoadTask",
                                "loading from file result = " + loadFromFile
                                + " transparent = "
                                + isTransparentImage);
                        if (filePath != null) {
                            int dimension;
                            if (loadForView) {
                                // With existOnMinimumOnly true the decode stays at or above the
                                // target. Example: a 4000x3000 file with target 300 gets sample
                                // size 8 and decodes to 500x375.
                                dimension = 300;
                            } else {
                                dimension = 192;
                            }
                            bitmap = imageUtility.decodeSampledBitmap(
                                    context, filePath, dimension, dimension, true);
                            if (bitmap != null && isTransparentImage) {
                                bitmap = ImageUtility.flattenAlpha(bitmap, Color.WHITE);
                            }
                        }
                        loadFromFile = true;
                    }
                }

                if (emitter.isDisposed()) {
                    emitter.onComplete();
                }

                // Rotation is read only when the bitmap came from the file or from an older
                // MediaStore thumbnail; otherwise it stays 0.
                if (!isVideo && loadFromFile && bitmap != null && filePath != null) {
                    rotation = imageUtility.getImageRotationFromPath(context, filePath);
                }

                // Exactly one result is emitted per subscription, even when the bitmap is null.
                emitter.onNext(new ThumbnailResult(bitmap, rotation));
                emitter.onComplete();
            }
        }).subscribeOn(subscribeOn);
    }
}
