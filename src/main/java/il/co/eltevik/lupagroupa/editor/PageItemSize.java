/*
 * Immutable width and height in doubles, with ratio helpers and rounding to an Android Size.
 */
package il.co.eltevik.lupagroupa.editor;

import android.util.Size;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class PageItemSize implements Serializable {
  public static final long serialVersionUID = 1L;
  public static final PageItemSize ZERO = new PageItemSize(0, 0);

  private final double mWidth, mHeight;

  public PageItemSize(double width, double height) {
    mWidth = width;
    mHeight = height;
  }

  public Size toSize() {
    return new Size((int) Math.round(mWidth), (int) Math.round(mHeight));
  }

  public double getHeight() {
    return mHeight;
  }

  /**
   * Division is on doubles, so a zero width gives infinity, or NaN for ZERO, rather than an
   * exception; 300 by 200 gives about 0.667.
   */
  public double getHeightRatio() {
    return mHeight / mWidth;
  }

  public double getWidth() {
    return mWidth;
  }

  /**
   * Inverse of getHeightRatio: 300 by 200 gives 1.5.
   */
  public double getAspectRatio() {
    return mWidth / mHeight;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof PageItemSize)) return false;
    PageItemSize o = (PageItemSize) obj;

    // Exact double comparison.
    if (mWidth != o.mWidth) return false;
    if (mHeight != o.mHeight) return false;
    return true;
  }

  @NonNull
  @Override
  public String toString() {
    return "{ mWidth:" + mWidth + " mHeight:" + mHeight + " }";
  }
}
