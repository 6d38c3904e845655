package imaging;

import android.graphics.Bitmap;

import app.image.LoadedImage;

/**
 * A loaded image decoded for display: the bitmap together with the loaded image it came from.
 */
public class DecodeData {
    private final Bitmap bitmap;
    private final LoadedImage info;

    public DecodeData(Bitmap bitmap, LoadedImage info) {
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
