package il.co.eltevik.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.stream.IntStream;

public class TextUtil
{
  /**
   * The marker for a link portion of text.
   */
  final public static Character marker = '^';

  /**
   * Represents some script via the string's directionality.
   */
  public enum StringDirectionality
  {
    LTR("ltr"), NEU("neu"), RTL("rtl");

    final public String id;

    StringDirectionality(String id)
    {
      this.id = id;
    }

    @NonNull
    @Override
    public String toString()
    {
      return id;
    }

    static public StringDirectionality[] all()
    {
      return new StringDirectionality[]{LTR, NEU, RTL};
    }

    static public StringDirectionality fromCode(int code)
    {
      switch (code)
      {
        case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
          return LTR;
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
        case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
          return RTL;
        default:
          return NEU;
      }
    }

    /**
     * The first strong left-to-right or right-to-left code point decides; digits, punctuation and
     * spaces are skipped. Empty, null or all-neutral text gives NEU.
     */
    static public StringDirectionality detect(CharSequence text)
    {
      if (TextUtils.isEmpty(text))
        return NEU;

      IntStream reducedDirectionalities = text.codePoints()
        .map(Character::getDirectionality)
        .filter((dir) -> dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT
          || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
          || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);

      return fromCode(reducedDirectionalities
        .findFirst()
        .orElse(Character.DIRECTIONALITY_OTHER_NEUTRALS));
    }
  }

  /**
   * Wraps the text into quotes.
   *
   * @param text textual content to quote
   * @return new quoted text
   */
  public static CharSequence quote(CharSequence text)
  {
    return text == null ? null : TextUtils.concat("\"", text, "\"");
  }

  /**
   * Anything not detected as LTR counts, so neutral text such as "123" is treated as RTL.
   */
  public static boolean isRtl(CharSequence text)
  {
    return StringDirectionality.detect(text) != StringDirectionality.LTR;
  }

  public static String withDirectionMark(String text)
  {
    if (isRtl(text))
    {
      return text + "\u200F"; // right-to-left (RTL) mark
    }
    return text + "\u200E"; // left-to-right (LTR) mark
  }


  /**
   * Expects two markers around the link, e.g. "Read ^terms^ now" becomes "Read terms now" with the
   * span on 5..10. The marker is escaped because replaceFirst takes a regex, where '^' is an
   * anchor.
   */
  static public SpannableString createLinkText(String cs, ClickableSpan clickable) {
    Character c = marker;
    String m = "\\"+c;
    int start = cs.indexOf(c.charValue());
    String fugly = cs.replaceFirst(m, "");
    // Searched after the first marker is removed, so it is already the end index in the final
    // text.
    int end = fugly.indexOf(c.charValue());
    String unfuggly = fugly.replaceFirst(m, "");
    SpannableString ss = new SpannableString(unfuggly);
    ss.setSpan(clickable, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
    return ss;
  }

  /**
   * Trims whitespaces off the edges (front or back) of the text.
   *
   * @param str             the string to trim
   * @param trimFromBeginning trim whitespaces in the front of the string
   * @param trimFromEnd       trim whitespaces at the end of the string
   * @return the string with the requested charcaters trimmed out
   */
  static public CharSequence trim(CharSequence str, final boolean trimFromBeginning, final boolean trimFromEnd) {
    if (trimFromBeginning || trimFromEnd) {
      final String cs = str instanceof String ? (String) str : String.valueOf(str);
      final int len = cs.length();

      int start = 0;
      int end = len;

      // Trim the front of the string.
      if (trimFromBeginning) {
        while (start < len && Character.isWhitespace(cs.codePointAt(start))) {
          start++;
        }
      }

      // Trim the end of the string.
      if(trimFromEnd) {
        // Back trimming never removes the character at start, so "   " with only trimFromEnd
        // yields " ".
        while (start + 1 < end && Character.isWhitespace(cs.codePointAt(end - 1))) {
          end --;
        }
      }
      // Only create a new string out the substring if anything changed.
      return start > 0 || end < len ? str.subSequence(start, end) : str;
    }
    return str;
  }

  static public class LinkSpan extends ClickableSpan {
    public View.OnClickListener listener;
    public boolean bold;
    public int color;

    public LinkSpan(boolean isBold, int clr) {
      super();
      bold = isBold;
      color = clr;
    }

    public void setListener(View.OnClickListener li) {
      listener = li;
    }

    @Override
    public void onClick(View widget) {
      if (listener != null)
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      if (bold)
        ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
      ds.setUnderlineText(true);
      // Set before super, which paints the text in linkColor.
      ds.linkColor = color;
      super.updateDrawState(ds);
    }
  }

}
