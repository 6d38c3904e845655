/*
 * Serializable, Gson-named record of one layout container: its id, family type, rectangle as a
 * percentage of the page, and optional text limits. fromContainer converts a protocol container
 * into this form. It derives the percent rectangle from the page size and the text limits from the
 * container's own size and the page font. TextAttrs holds those limits: the usable text width and
 * the number of lines that fit after padding.
 */
package il.co.eltevik.lupagroupa.editor;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.LupaFont;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.text.TextSplitter;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class PageItemPercentRectContainer implements Serializable {
  public static final long serialVersionUID = 5L;

  /**
   * Immutable once built; create returns null whenever no text could fit, so holders must treat a
   * missing value as no text.
   */
  public static class TextAttrs implements Serializable {
    public static final long serialVersionUID = 1L;

    @SerializedName("fontCategory") private final String mFontCategory;
    @SerializedName("maxWidth") private final double mMaxWidth;
    @SerializedName("maxLineCount") private final int mMaxLineCount;

    public TextAttrs(String fontCategory, double maxWidth, int maxLineCount) {
      mFontCategory = fontCategory;
      mMaxWidth = maxWidth;
      mMaxLineCount = maxLineCount;
    }

    public static TextAttrs create(
        BookTreeV3.Container container,
        PageItemSize size,
        ArrayList<FlipPageFontResource> availableFonts,
        FlipBookFormat flipBookFormat,
        Context context) {

      // Only the first font in the PAGE category counts; without one there is no size to measure
      // and no attributes.
      FlipPageFontResource normalFont =
          availableFonts
              .stream()
              .filter(r -> TextUtils.equals(r.getFontCategory(), "PAGE"))
              .findFirst()
              .orElse(null);
      if (normalFont == null) {
        return null;
      }

      // Padding is taken off both sides and scales with the base font size.
      double maxWidth =
          size.getWidth() - flipBookFormat.textHorzPadding(normalFont.getBaseFontSize()) * 2;
      double maxHeight =
          size.getHeight() - flipBookFormat.textVertPadding(normalFont.getBaseFontSize()) * 2;

      // A zero or negative width means the padding takes up the whole box.
      if (maxWidth <= 0) {
        return null;
      }

      TextSplitter.TextStyle textStyle =
          new TextSplitter.TextStyle(
              LupaFont.OPENSANS.getTypeface(context),
              normalFont.getBaseFontSize(),
              true,
              false,
              true);

      int maxLineCount;
      {
        Paint paint = textStyle.createPaint();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative in Android font metrics, so this adds the space above and below the
        // baseline to the gap between lines.
        double lineHeight = metrics.descent - metrics.ascent + metrics.leading;
        // Whole lines that fit, less one held back: a height of 100 with 22-unit lines gives 4.54,
        // truncated to 4, then 3.
        maxLineCount = (int) (maxHeight / lineHeight) - 1;
      }
      if (maxLineCount < 1) {
        return null; // No text can render.
      }

      return new TextAttrs("PAGE", maxWidth, maxLineCount);
    }

    public String getFontCategory() {
      return mFontCategory;
    }

    public int getMaxLineCount() {
      return mMaxLineCount;
    }

    public double getMaxWidth() {
      return mMaxWidth;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof TextAttrs)) return false;
      TextAttrs o = (TextAttrs) obj;

      if (!TextUtils.equals(mFontCategory, o.mFontCategory)) return false;
      // Exact double comparison, so widths that differ only by rounding are unequal.
      if (mMaxWidth != o.mMaxWidth) return false;
      if (mMaxLineCount != o.mMaxLineCount) return false;
      return true;
    }

    @NonNull
    @Override
    public String toString() {
      return "{ fontCategory: "
          + TextUtil.quote(mFontCategory)
          + " maxWidth: "
          + mMaxWidth
          + " maxLineCount:"
          + mMaxLineCount
          + " }";
    }
  }

  @SerializedName("id")
  private final int mId;

  @SerializedName("rect")
  private final PageItemPercentRect mRect;

  @SerializedName("type")
  private final String mType;

  @SerializedName("textAttrs")
  private final TextAttrs mTextAttrs;

  public PageItemPercentRectContainer(
      int id,
      PageItemPercentRect rect,
      String type,
      TextAttrs textAttrs) {
    mId = id;
    mRect = rect;
    mType = type;
    mTextAttrs = textAttrs;
  }

  public static PageItemPercentRectContainer fromContainer(
      BookTreeV3.Container container,
      PageItemSize size,
      ArrayList<FlipPageFontResource> availableFonts,
      FlipBookFormat flipBookFormat,
      Context context) {
    // The absolute rectangle feeds both outputs: it is scaled by the page size for the percent
    // rectangle and used at its own size for the text limits.
    PageItemRect rect = container.toPageItemRect();
    // The text attributes may be null here, and toString then leaves them out.
    return new PageItemPercentRectContainer(
        container.getId(),
        PageItemPercentRect.fromRect(rect, size),
        container.getFamily(),
        TextAttrs.create(container, rect.toSize(), availableFonts, flipBookFormat, context));
  }

  public int getId() {
    return mId;
  }

  public PageItemPercentRect getRect() {
    return mRect;
  }

  public TextAttrs getTextAttrs() {
    return mTextAttrs;
  }

  @NonNull
  @Override
  public String toString() {
    return "{ mId: "
        + mId
        + " mType: "
        + TextUtil.quote(mType)
        + " mRect:"
        + mRect
        + (mTextAttrs != null ? " mTextAttrs: " + mTextAttrs : "")
        + " }";
  }
}
