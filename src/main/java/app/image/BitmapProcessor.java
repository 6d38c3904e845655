/*
 * Receives finished bitmaps through accept, the only method an implementation must supply;
 * transform returns null and setCallback does nothing unless overridden.
 */
package app.image;

import android.graphics.Bitmap;

import il.co.eltevik.lupagroupa.ImageCache;

public interface BitmapProcessor {
    default Bitmap transform(Bitmap source) {
        return null;
    }
    void accept(final Bitmap resultBitmap);

    default void setCallback(ImageCache.ColorFancy callback) {}
}
