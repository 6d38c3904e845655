/*
 * Builds styled CharSequences for display: a locale-formatted currency price that can be struck
 * through, and text that is bolded or underlined with spans. formatPrice formats the value with
 * NumberFormat. It then tries three strikethrough placements in turn: just the digits, everything
 * except the currency symbol, then the whole string. It logs the result through Loggy.
 * applyBoldMarkers removes '^' markers and bolds the text between successive pairs.
 */
package il.co.eltevik.text;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.google.gson.Gson;

import il.co.eltevik.lupagroupa.Loggy;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public class TextFormat {
  /**
   * Records which strikethrough placement formatPrice chose. The id appears only in its log line.
   */
  public static enum StrikePriceMethod {
    OLD("id"), BUT_CURRENCY("but_currency"), WHOLE("whole");
    public final String id;
    private StrikePriceMethod(String _id) {
      id = _id;
    }
  }

  public static CharSequence formatPrice(Locale locale, float v, String curr, boolean strike) {
    // Currency.getInstance throws IllegalArgumentException when curr is not a known ISO 4217 code.
    Currency currency = Currency.getInstance(curr);
    NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
    fmt.setCurrency(currency);
    // Whole values drop the fraction. In a US locale 12.0f prints as "$12" instead of "$12.00",
    // while 12.5f keeps the locale's default digits.
    if (v == (long) v) {
      fmt.setMaximumFractionDigits(0);
    }
    CharSequence pricestr = fmt.format(v);
    StrikePriceMethod meth = null;
    if (strike) {
      String currsym = currency.getSymbol(locale);
      // Pattern.quote makes symbols such as "$" match literally instead of as regex. Removing the
      // symbol, trimming and stripping no-break spaces leaves the bare number.
      String pricestrnocurr = pricestr.toString().replaceFirst(Pattern.quote(currsym), "");
      String justvalue = pricestrnocurr.trim().replaceAll("\u00A0", "");
      SpannableString res = new SpannableString(pricestr);
      // m1 is -1 when the formatted text keeps a no-break space inside the number, such as a group
      // separator. That space was stripped from justvalue, so the verbatim search misses.
      int m1 = pricestr.toString().indexOf(justvalue);
      final int justvaluelen = justvalue.length();
      if (m1 >= 0) {
        res.setSpan(new StrikethroughSpan(), m1, m1 + justvaluelen,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        pricestr = res;
        meth = StrikePriceMethod.OLD;
      } else {
        // Fallback placement: strike the text before and after the currency symbol and leave the
        // symbol itself plain.
        int m2 = pricestr.toString().indexOf(currsym);
        if (m2 >= 0) {
          Function<CharSequence, String> r = (CharSequence s) -> {
            return new Gson().toJson(s.toString());
          };
          Loggy.error("TextFormat", "formatPrice: m2.idx: " + m2 + " m1.idx: " + m1
              + " r.justv: " + r.apply(justvalue) + " r.nocurr: " + r.apply(pricestrnocurr)
              + " r.before: " + r.apply(pricestr) + " v: " + v + " curr.ch: " + r.apply(currsym)
              + " curr: " + curr + " strike: " + strike + " locale: " + locale);
          // Each side gets a span only when it is non-empty. A symbol at index 0 skips the leading
          // span; a symbol at the end skips the trailing one.
          if (m2 > 0) {
            res.setSpan(new StrikethroughSpan(), 0, m2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          }
          if (m2 + currsym.length() < res.length()) { // next symbol after currency sym
            res.setSpan(new StrikethroughSpan(), m2 + currsym.length(), res.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          }
          pricestr = res;
          meth = StrikePriceMethod.BUT_CURRENCY;
        } else {
          Function<CharSequence, String> r = (CharSequence s) -> {
            return new Gson().toJson(s.toString());
          };
          Loggy.error("TextFormat", "formatPrice: last resort - m2.idx: " + m2 + " m1.idx: " + m1
              + " r.justv: " + r.apply(justvalue) + " r.nocurr: " + r.apply(pricestrnocurr)
              + " r.before: " + r.apply(pricestr) + " v: " + v + " curr.ch: " + r.apply(currsym)
              + " curr: " + curr + " strike: " + strike + " locale: " + locale);
          // Last resort when neither the number nor the symbol is found: the whole string is
          // struck.
          res.setSpan(new StrikethroughSpan(), 0, pricestr.length(),
              Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
          pricestr = res;
          meth = StrikePriceMethod.WHOLE;
        }
      }
    }
    Function<CharSequence, String> r = (CharSequence s) -> {
      return new Gson().toJson(s.toString());
    };
    // Logged at error level on every call, whether or not strike was requested. meth stays null
    // when strike is false.
    Loggy.error("TextFormat", "formatPrice: res: " + r.apply(pricestr) + " v: " + v + " curr: "
        + curr + " strike: " + strike + (meth != null ? " strike.meth: " + meth.id : "")
        + " locale: " + locale);
    return pricestr;
  }

  /**
   * The marker applyBoldMarkers looks for; it is unboxed to a char for each comparison.
   */
  public static final Character BOLD_MARKER = '^';

  // Removes every marker character and makes the text between each pair of markers bold.
  public static SpannableString applyBoldMarkers(CharSequence source) {
    // Null and empty input both return an empty SpannableString.
    if (TextUtils.isEmpty(source)) {
      return new SpannableString("");
    }
    int len = source.length();
    List<Integer> ms = new ArrayList<>();
    // Collects the index of every marker in the original text, in ascending order.
    for (int pos = 0; pos < len; ++pos) {
      CharSequence seq = source.subSequence(pos, pos + 1);
      if (seq.charAt(0) == BOLD_MARKER.charValue()) {
        ms.add(pos);
      }
    }
    if (ms.isEmpty()) {
      return new SpannableString(source);
    } else {
      SpannableStringBuilder sb = new SpannableStringBuilder(source);
      for (int i = 0; i < ms.size(); i++) {
        int p = ms.get(i);
        // Each earlier deletion shifts later markers one place left, so the i-th marker now sits
        // at p - i. For "a^b^c" the markers at 1 and 3 become 1 and 2, and the loop leaves "abc".
        int np = p - i;
        sb.delete(np, np + 1);
        ms.set(i, np);
      }
      // Pairs markers in order: first with second, third with fourth. An unpaired last marker is
      // still removed but starts no span. Adjacent markers give an empty span. In the "a^b^c"
      // example, the span from 1 to 2 bolds "b".
      for (int i = 0; i < ms.size() / 2; i++) {
        int s = ms.get(i * 2 + 0);
        int f = ms.get(i * 2 + 1);
        sb.setSpan(new StyleSpan(Typeface.BOLD), s, f, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return new SpannableString(sb);
    }
  }

  /**
   * Bolds the whole text. INCLUSIVE_EXCLUSIVE means text later inserted at the start of the
   * returned builder takes the style, but text appended at the end does not.
   */
  public static CharSequence bold(CharSequence source) {
    SpannableStringBuilder spb = new SpannableStringBuilder(source);
    spb.setSpan(new StyleSpan(Typeface.BOLD), 0, spb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return spb;
  }

  /**
   * Works like bold but puts an UnderlineSpan over the whole text.
   */
  public static CharSequence underline(CharSequence source) {
    SpannableStringBuilder spb = new SpannableStringBuilder(source);
    spb.setSpan(new UnderlineSpan(), 0, spb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    return spb;
  }

}
