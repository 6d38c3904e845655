/*
 * Immutable rectangle in absolute doubles, with a ZERO constant and conversions to an integer
 * Android Rect and to a PageItemSize.
 */
package il.co.eltevik.lupagroupa.editor;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class PageItemRect implements Serializable {
  public static final long serialVersionUID = 2L;
  public static final PageItemRect ZERO = new PageItemRect(0, 0, 0, 0);

  private final double mX, mY, mWidth, mHeight;

  public PageItemRect(double x, double y, double width, double height) {
    mX = x;
    mY = y;
    mWidth = width;
    mHeight = height;
  }

  public PageItemRect(PageItemRect o) {
    mX = o.mX;
    mY = o.mY;
    mWidth = o.mWidth;
    mHeight = o.mHeight;
  }

  /**
   * The edges are rounded, not the width: x 0.4 and width 1.2 give left 0 and right round(1.6) =
   * 2, so the integer width is 2 rather than 1.
   */
  public Rect toRect() {
    return new Rect(
        (int) Math.round(mX),
        (int) Math.round(mY),
        (int) Math.round(mX + mWidth),
        (int) Math.round(mY + mHeight));
  }

  public double getHeight() {
    return mHeight;
  }

  /**
   * Drops the position and keeps only the extent.
   */
  public PageItemSize toSize() {
    return new PageItemSize(mWidth, mHeight);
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

  @NonNull
  @Override
  public String toString() {
    return "{ mX:" + mX + " mY:" + mY + " mWidth:" + mWidth + " mHeight:" + mHeight + " }";
  }
}
