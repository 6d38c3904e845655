/*
 * Shows a whole bitmap through CropImageBaseView, passing crop data that spans the bitmap's full
 * size and half its width as the last argument, then makes the view clickable; image must not be
 * null.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import app.image.Size2;

import il.co.eltevik.image.CropImageData;

public class PreviewImageView extends CropImageBaseView {
    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap image) {
        Size2 sz = new Size2(image.getWidth(), image.getHeight());
        super.setImageAndCropData(image, new CropImageData(sz, 0, sz), image.getWidth()/2);
        this.setClickable(true);
    }
}
