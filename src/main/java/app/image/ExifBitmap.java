package app.image;

import android.graphics.Bitmap;

/**
 * Bitmap plus EXIF read from the source bytes; exif is null when parsing failed.
 */
public class ExifBitmap {
    public Bitmap bitmap;
    public zq.i_2 exif;

    public ExifBitmap(Bitmap bitmap, zq.i_2 exif) {
        this.bitmap = bitmap;
        this.exif = exif;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public zq.i_2 getExif() {
        return exif;
    }
}
