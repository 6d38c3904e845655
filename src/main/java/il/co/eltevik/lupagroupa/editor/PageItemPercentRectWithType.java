/*
 * A page-relative rectangle tagged with whether it holds text; copies and comparisons cover both
 * the four coordinates and that flag.
 */
package il.co.eltevik.lupagroupa.editor;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class PageItemPercentRectWithType extends PageItemPercentRect {
  public static final long serialVersionUID = 3L;

  @SerializedName("is_text_container") private boolean mIsTextContainer;

  public PageItemPercentRectWithType(
      PageItemPercentRect rect,
      boolean isTextContainer) {
    super(rect);
    mIsTextContainer = isTextContainer;
  }

  /**
   * Copies by rebuilding the base rectangle from its four coordinates, so the copy does not share
   * that rectangle object with the source.
   */
  public PageItemPercentRectWithType(PageItemPercentRectWithType rect) {
    this(new PageItemPercentRect(
            rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()),
        rect.mIsTextContainer);
  }

  @Override
  public boolean equals(Object obj) {
    // Any subclass instance passes this test; the coordinates compare as exact doubles, so all
    // four values and the flag must be exactly equal.
    if (!(obj instanceof PageItemPercentRectWithType)) return false;
    PageItemPercentRectWithType o = (PageItemPercentRectWithType) obj;
    if (getX() != o.getX()) return false;
    if (getY() != o.getY()) return false;
    if (getWidth() != o.getWidth()) return false;
    if (getHeight() != o.getHeight()) return false;
    if (mIsTextContainer != o.isTextContainer()) return false;
    return true;
  }

  @Override
  public PageItemPercentRectWithType clone() {
    return new PageItemPercentRectWithType(this);
  }

  public boolean isTextContainer() {
    return mIsTextContainer;
  }

  @NonNull
  @Override
  public String toString() {
    return "{ mX: "
        + getX()
        + " mY: "
        + getY()
        + " mWidth:"
        + getWidth()
        + " mHeight:"
        + getHeight()
        + " isTextContainer:"
        + isTextContainer()
        + " }";
  }
}
