/*
 * Mutable pair of a decoded Bitmap and the LoadedImage it came from, readable through public
 * fields or getters.
 */
package app.image;

import android.graphics.Bitmap;

public class DecodedImage {
    public Bitmap bitmap;
    public LoadedImage info;

    public DecodedImage(Bitmap bitmap, LoadedImage info) {
        this.bitmap = bitmap;
        this.info = info;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public LoadedImage getInfo() {
        return info;
    }
}
