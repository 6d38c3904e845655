/*
 * Pairs a Bitmap with the TIFF/EXIF metadata read from the bytes it was decoded from.
 * ImageGenerator's resizeImage and decodeBytes build these. The metadata is null when parseExif
 * fails.
 */
package app.image;

import android.graphics.Bitmap;

public class ExifBitmap {
    public Bitmap bitmap;
    public org.apache.commons.imaging.formats.tiff.TiffImageMetadata exif;

    public ExifBitmap(Bitmap bitmap, org.apache.commons.imaging.formats.tiff.TiffImageMetadata exif) {
        this.bitmap = bitmap;
        this.exif = exif;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public org.apache.commons.imaging.formats.tiff.TiffImageMetadata getExif() {
        return exif;
    }
}
