/*
 * Stores an image crop as x, y, width and height doubles, fixed once built. It converts from the
 * crop types the app receives (ImageCrop.CropRect, CropPosition, BookTreeV3.CropRect) and into a
 * PageItemPercentRect. Two comparisons are offered: equals matches all four values exactly, while
 * isSimilarTo accepts a difference of up to 0.01 in each. The no-argument constructor gives origin
 * 0,0 with width and height 1.
 */
package il.co.eltevik.lupagroupa.editor;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.CropPosition;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.ImageCrop;

import java.io.Serializable;

// 圖片裁切位置
public class FlipImageCropPosition implements Serializable {
    public static final long serialVersionUID = 1L;

    private final double mX;
    private final double mY;
    private final double mWidth;
    private final double mHeight;

    public FlipImageCropPosition(double x, double y, double width, double height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public FlipImageCropPosition(FlipImageCropPosition cropPosition) {
        mX = cropPosition.mX;
        mY = cropPosition.mY;
        mWidth = cropPosition.mWidth;
        mHeight = cropPosition.mHeight;
    }

    public FlipImageCropPosition() {
        mX = 0;
        mY = 0;
        mWidth = 1;
        mHeight = 1;
    }

    public FlipImageCropPosition(ImageCrop.CropRect cropRect) {
        // Copies the four values as the crop record reports them, without scaling.
        mX = cropRect.getCropX();
        mY = cropRect.getCropY();
        mWidth = cropRect.getCropWidth();
        mHeight = cropRect.getCropHeight();
    }

    public FlipImageCropPosition(CropPosition cropPosition) {
        mX = cropPosition.getX();
        mY = cropPosition.getY();
        mWidth = cropPosition.getWidth();
        mHeight = cropPosition.getHeight();
    }

    public FlipImageCropPosition(BookTreeV3.CropRect cropRect) {
        mX = cropRect.getX();
        mY = cropRect.getY();
        mWidth = cropRect.getWidth();
        mHeight = cropRect.getHeight();
    }

    @Override
    public FlipImageCropPosition clone() {
        // The fields are final doubles, so the copy constructor gives an independent instance that
        // is equal to this one.
        return new FlipImageCropPosition(this);
    }

    public final boolean isDifferent(double d, double d2) {
        // Only a gap strictly greater than 0.01 counts as different: 0.50 and 0.505 match, while
        // 0.50 and 0.52 do not.
        return Math.abs(d - d2) > 0.01;
    }

    public PageItemPercentRect toPercentRect() {
        // Passes the values unchanged, in x, y, width, height order.
        return new PageItemPercentRect(mX, mY, mWidth, mHeight);
    }

    public double getHeight() {
        return mHeight;
    }

    public double getWidth() {
        return mWidth;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false.
        if (!(obj instanceof FlipImageCropPosition)) {
            return false;
        }
        FlipImageCropPosition cropPosition = (FlipImageCropPosition) obj;

        // Exact double comparison: a value off by rounding alone makes the crops unequal, whereas
        // isSimilarTo allows a tolerance.
        if (mX != cropPosition.mX) {
            return false;
        }
        if (mY != cropPosition.mY) {
            return false;
        }
        if (mWidth != cropPosition.mWidth) {
            return false;
        }
        if (mHeight != cropPosition.mHeight) {
            return false;
        }
        return true;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }

    public boolean isSimilarTo(Object obj) {
        if (this == obj) {
            // The same reference returns true before any field is checked.
            return true;
        }

        if (!(obj instanceof FlipImageCropPosition)) {
            return false;
        }
        FlipImageCropPosition cropPosition = (FlipImageCropPosition) obj;

        // Each of the four values must lie within 0.01 of the other crop's value; the first one
        // outside that range returns false.
        if (isDifferent(mX, cropPosition.mX)) {
            return false;
        }
        if (isDifferent(mY, cropPosition.mY)) {
            return false;
        }
        if (isDifferent(mWidth, cropPosition.mWidth)) {
            return false;
        }
        if (isDifferent(mHeight, cropPosition.mHeight)) {
            return false;
        }

        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ mX:" + mX + " mY:" + mY + " mWidth:" + mWidth + " mHeight:" + mHeight + " }";
    }
}
