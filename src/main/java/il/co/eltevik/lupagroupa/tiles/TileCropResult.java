/*
 * Bundles a decoded bitmap, a preview bitmap and the loaded source image they came from.
 */
package il.co.eltevik.lupagroupa.tiles;

import android.graphics.Bitmap;

import app.image.LoadedImage;

public class TileCropResult {

    public Bitmap bitmap;
    public Bitmap preview;
    public LoadedImage source;
}
