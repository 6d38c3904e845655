/*
 * Holds a crop rectangle as four doubles (x, y, width and height), read through getters. It can
 * start as a default, be copied from another CropPosition, or be taken from a protocol CropRect.
 */
package il.co.eltevik.lupagroupa;

import il.co.eltevik.protocol.groupa.ImageCrop;

import java.io.Serializable;

public class CropPosition implements Serializable {

    public static final long serialVersionUID = 2;
    double mHeight;
    double mWidth;
    double mX;
    double mY;

    public CropPosition(CropPosition crop) {
        mX = crop.mX;
        mY = crop.mY;
        mWidth = crop.mWidth;
        mHeight = crop.mHeight;
    }

    public CropPosition() {
        mY = 0;
        mX = 0;
        mWidth = 1;
        mHeight = 1;
    }

    public CropPosition(ImageCrop.CropRect crop) {
        mX = crop.getCropX();
        mY = crop.getCropY();
        mWidth = crop.getCropWidth();
        mHeight = crop.getCropHeight();
    }

    @Override
    public CropPosition clone() {
        // Copies through the copy constructor instead of Object.clone, so no
        // CloneNotSupportedException can arise and the return type is CropPosition.
        return new CropPosition(this);
    }

    public double getHeight() {
        return mHeight;
    }

    public double getWidth() {
        return mWidth;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
