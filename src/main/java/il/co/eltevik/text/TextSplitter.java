/*
 * Keeps a text field's content fitted to a width and line-count limit, and converts between the
 * on-screen text and a plain string for storage. The abstract class acts as a TextWatcher: after
 * each edit it refreshes the limits and style from the subclass, lays the text out with
 * StaticLayout, and makes at most one edit, inserting or removing a single soft break. A soft
 * break is a "\n" carrying a SoftBreakSpan, so it can be told apart from a typed newline. The
 * static converters map soft breaks to and from U+2028 in the plain string, and can also flatten
 * breaks to spaces or trim spaces beside them.
 */
package il.co.eltevik.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;

import il.co.eltevik.lupagroupa.Loggy;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

import app.util.BundleUtil;

/**
 * Subclasses supply the context, flags, limits and style. The fields limits and textStyle stay
 * null until updateAttrs runs, so every path that lays out text calls updateAttrs first.
 */
public abstract class TextSplitter implements TextWatcher {

    private static final String TAG = "TextSplitter";

    /**
     * Immutable width and line-count limit. A maxLineCount of 0 means unlimited, and a maxWidth of
     * 0 or less makes hasValidAttrs false.
     */
    public static class LayoutLimits {
        public final int maxWidth;
        public final int maxLineCount;

        /**
         * The fallback used when provideLimits returns null. Its zero width makes reformat stop
         * early.
         */
        public final static LayoutLimits DEFAULT = new LayoutLimits(0, 0);

        public static LayoutLimits of(int maxWidth, int maxLineCount) {
            return new LayoutLimits(maxWidth, maxLineCount);
        }

        public LayoutLimits(int maxWidth, int maxLineCount) {
            this.maxWidth = maxWidth;
            this.maxLineCount = maxLineCount;
        }

        public int getMaxLineCount() {
            return maxLineCount;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        /**
         * Compares both ints by value, so updateAttrs replaces the stored limits only when a
         * number actually differs.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LayoutLimits)) return false;
            LayoutLimits layoutLimits = (LayoutLimits) o;
            if (maxWidth != layoutLimits.maxWidth) return false;
            if (maxLineCount != layoutLimits.maxLineCount) return false;
            return true;
        }

        /**
         * Produces text such as "{ maxWidth: 300, maxLineCount: 2, }". Only the int formatter is
         * used.
         */
        @NonNull
        @Override
        public String toString() {
            BiFunction<String, Integer, String> attrI = (name, val) -> " " + name + ": " + val + ",";
            BiFunction<String, Double, String> attrD = (name, val) -> " " + name + ": " + val + ",";
            BiFunction<String, Boolean, String> attrB = (name, val) -> val ? " " + name + "," : "";

            String res = "{";

            res += attrI.apply("maxWidth", maxWidth);
            res += attrI.apply("maxLineCount", maxLineCount);

            res += " }";

            return res;
        }
    }

    /**
     * Immutable font description that createPaint turns into the TextPaint used for every layout.
     */
    public static class TextStyle {
        public final Typeface fontFamily;
        public final double fontSize;
        public final boolean bold;
        public final boolean italic;
        public final boolean underline;

        /**
         * Fallback when provideTextStyle returns null. Its font size of 0 fails hasValidAttrs.
         */
        public final static TextStyle DEFAULT = new TextStyle(null, 0, false, false, false);

        public static TextStyle of(Typeface fontFamily, double fontSize, boolean bold, boolean italic, boolean underline) {
            return new TextStyle(fontFamily, fontSize, bold, italic, underline);
        }

        public TextStyle(Typeface fontFamily, double fontSize, boolean bold, boolean italic, boolean underline) {
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
        }

        public Typeface getFontFamily() {
            return fontFamily;
        }

        public double getFontSize() {
            return fontSize;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public boolean isUnderline() {
            return underline;
        }

        /**
         * Starts from NORMAL and ORs in the BOLD and ITALIC bits, so bold plus italic gives
         * BOLD_ITALIC. A null family yields the platform default typeface in that style.
         */
        public TextPaint createPaint() {
            TextPaint paint = new TextPaint();
            paint.setTextSize((float) getFontSize());
            int style = Typeface.NORMAL;
            if(isBold()) {
                style |= Typeface.BOLD;
            }
            if(isItalic()) {
                style |= Typeface.ITALIC;
            }
            paint.setTypeface(Typeface.create(getFontFamily(), style));
            paint.setUnderlineText(isUnderline());

            return paint;
        }

        /**
         * The typeface is compared by reference, so two equal-looking Typeface objects still count
         * as a style change in updateAttrs.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TextStyle)) return false;
            TextStyle textStyle = (TextStyle) o;
            if (fontFamily != textStyle.fontFamily) return false;
            if (fontSize != textStyle.fontSize) return false;
            if (bold != textStyle.bold) return false;
            if (italic != textStyle.italic) return false;
            if (underline != textStyle.underline) return false;
            return true;
        }

        /**
         * Boolean flags appear only when true, as in "{ fontFamily: null fontSize: 14.0, bold, }".
         */
        @NonNull
        @Override
        public String toString() {
            BiFunction<String, Double, String> attrD = (name, val) -> " " + name + ": " + val + ",";
            BiFunction<String, Boolean, String> attrB = (name, val) -> val ? " " + name + "," : "";

            String res = "{";

            res += " fontFamily: " + fontFamily;
            res += attrD.apply("fontSize", fontSize);
            res += attrB.apply("bold", bold);
            res += attrB.apply("italic", italic);
            res += attrB.apply("underline", underline);

            res += " }";

            return res;
        }
    }

    public TextSplitter() {
    }

    /**
     * A null context makes isReady false, which skips reformatting.
     */
    public abstract Context getContext();
    public abstract boolean isStrict();
    /**
     * Passed to editableToString as its isStrict argument. When attributes are valid and wrapping
     * is off, it also turns visual wraps into soft breaks.
     */
    public abstract boolean keepsHardBreaks();
    public abstract boolean isWrapEnabled();
    /**
     * Passed on to both converters as dropTrailingSpaces.
     */
    public abstract boolean trimsSpaces();
    /**
     * Above 1 the converters log their input and output; above 2 reformat logs each decision.
     */
    public abstract int getLogLevel();

    public abstract boolean isEnabled();

    /**
     * Null falls back to LayoutLimits.DEFAULT in updateAttrs. The same holds for provideTextStyle.
     */
    public abstract LayoutLimits provideLimits();
    public abstract TextStyle provideTextStyle();

    /**
     * Called at the end of every afterTextChanged with the last computed flag, even when not
     * ready.
     */
    public abstract void notifyExceeded(boolean flag);

    // A "\n" marked as a soft break, i.e. inserted by wrapping and not typed by the user.
    public static CharSequence softBreakSequence() {
        // The span covers the single newline. Inserting the returned Spanned into an Editable
        // carries the span along, which is what isSoftBreakAt later detects.
        SpannableString res = new SpannableString("\n");
        SoftBreakSpan softSpan = new SoftBreakSpan();
        res.setSpan(softSpan, 0, res.length(), 0);
        return SpannedString.valueOf(res);
    }

    /**
     * Null or empty input gives "". Otherwise each U+2028 becomes '\n'.
     */
    public static String normalizeLineSeparators(String s) {
        if(TextUtils.isEmpty(s)) return "";
        return s.replace((char) 0x2028, '\n');
    }

    /**
     * NONE flattens every break to a space, HARD leaves breaks as they are, and SOFT encodes soft
     * breaks as U+2028 in the plain string.
     */
    public enum NeedLineBreaks {
        NONE, HARD, SOFT;

        public static NeedLineBreaks[] getAll() {
            return new NeedLineBreaks[] { NONE, HARD, SOFT };
        }
    }

    /**
     * Turns a stored plain string back into display text. toEditable passes isSingleLine() as
     * isStrict, so only a strict one-line field flattens breaks.
     */
    public static Spanned stringToEditable(String t, boolean isStrict, boolean isWrapEnabled, boolean dropTrailingSpaces, int logLvl) {
        if(logLvl > 1)
            Loggy.error(TAG, "doStringToEditable: \n t: " + t + "\n t.repr: " + BundleUtil.toJsonString(new GsonBuilder().create(), t, false));
        // Empty or null input returns at once, with no spans added.
        if(TextUtils.isEmpty(t)) return SpannableString.valueOf(t);
        SpannableStringBuilder s = new SpannableStringBuilder(t);
        // Strict means NONE, wrapping means SOFT, and anything else means HARD.
        final NeedLineBreaks nlb = isStrict ? NeedLineBreaks.NONE : (isWrapEnabled ? NeedLineBreaks.SOFT : NeedLineBreaks.HARD);
        // Walks from the end so that a replacement of a different length never shifts indices not
        // yet visited.
        for(int idx = s.length() - 1; idx >= 0; --idx ) {
            if(isLineBreak(s.charAt(idx))) {
                char ch = s.charAt(idx);
                switch(ch) {
                    // In SOFT mode U+2028 becomes a soft-break newline. Otherwise it is removed,
                    // or replaced by a space when dropTrailingSpaces is set.
                    case 0x2028:
                        int end = idx + 1;
                        CharSequence repl = nlb == NeedLineBreaks.SOFT
                                ? softBreakSequence()
                                :  (! dropTrailingSpaces) ? "" : " ";
                        s.replace(idx, end, repl);
                        break;
                    default:
                        // '\n' and U+2029 are kept except in NONE mode, where they become spaces.
                        if(nlb == NeedLineBreaks.NONE) {
                            s.replace(idx, idx + 1, " ");
                        }
                        break;
                }
            }
        }
        if(logLvl > 1)
            Loggy.error(TAG, "doStringToEditable: \n in: " + t + "\n in.repr: " + BundleUtil.toJsonString(new GsonBuilder().create(), t, false) + "\n ou: " + s + "\n ou.repr: " + BundleUtil.toJsonString(new GsonBuilder().create(), s.toString(), false));
        return SpannedString.valueOf(s);
    };

    /**
     * Because of operator precedence this reads (true && ch == '\n') || Zl || Zp. It matches '\n',
     * U+2028 and U+2029, but not '\r'.
     */
    public static boolean isLineBreak(char ch) {
        int ty = Character.getType(ch);
        return true
                && ch == '\n'
                || ty == Character.LINE_SEPARATOR
                || ty == Character.PARAGRAPH_SEPARATOR
                ;
    }

    /**
     * True when any SoftBreakSpan overlaps the one character at idx.
     */
    public static boolean isSoftBreakAt(Spanned s, int idx) {
        SoftBreakSpan[] spans = s.getSpans(idx, idx + 1, SoftBreakSpan.class);
        return spans.length > 0;
    }


    /**
     * Matches the space and every other Zs character, such as a no-break space. Tabs fall outside
     * Zs and do not match.
     */
    public static boolean isWhitespace(char ch) {
        int ty = Character.getType(ch);
        return true
                && ch == ' '
                || ty == Character.SPACE_SEPARATOR
                ;
    };

    /**
     * Both branches lay out the whole text at maxWidth with a spacing multiplier of 1 and no added
     * spacing. Only the API differs, chosen by SDK level.
     */
    public static StaticLayout createLayout(Spanned s, int maxWidth, TextPaint paint) {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return StaticLayout.Builder
                    .obtain(s, 0, s.length(), paint, maxWidth)
                    .setLineSpacing(0, 1)
                    .build();
        } else {
            return new StaticLayout(s, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        }
    }

    /**
     * Converts display text into the plain string to store. toPlainString passes keepsHardBreaks()
     * as isStrict and hasValidAttrs() as hasAttrs.
     */
    public static String editableToString(Spanned s_, LayoutLimits layout, TextStyle style, boolean isSingleLine, boolean hasAttrs, boolean isStrict, boolean isWrapEnabled, boolean dropTrailingSpaces, int logLvl) {
        if(TextUtils.isEmpty(s_)) return "";
        if(logLvl > 1)
            Loggy.error(TAG, "doEditableToString: \n in: " + s_ + "\n in.repr: " + BundleUtil.toJsonString(new GsonBuilder().create(), s_.toString(), false));
        Spanned s = s_;

        // Each call builds a new paint and layout from the given limits and style, so the layout
        // reflects the current text.
        final Function<Spanned, StaticLayout> createLayout = s1 -> createLayout(s1, layout.getMaxWidth(), style.createPaint());

        final NeedLineBreaks nlb;
        // A single-line field flattens all breaks. With valid attrs and strictness, soft breaks
        // are kept as U+2028.
        if(isSingleLine) {
            nlb = NeedLineBreaks.NONE;
        } else if(hasAttrs && isStrict) {
            nlb = NeedLineBreaks.SOFT;
            if(!isWrapEnabled) {
                // mark every wrapped line end with a soft break
                SpannableStringBuilder wls = new SpannableStringBuilder(s_);
                StaticLayout wsl =
                    createLayout.apply(wls);
                Layout sl = wsl;
                if(logLvl > 1)
                    Loggy.error(TAG, "doEditableToString: nbl: " + nlb + " pre.lc: " + createLayout.apply(wls).getLineCount() + " s: " + wls);
                // Skips the last line, which ends at the end of the text. Going backwards keeps
                // the offsets of earlier lines valid after each insert.
                for(int i = sl.getLineCount() - 2; i >= 0; --i) {
                    int ss = sl.getLineStart(i);
                    int se = sl.getLineEnd(i);
                    // An empty line has no last character to inspect.
                    if(ss < se) {
                        char ech = wls.charAt(se - 1);
                        if (!isLineBreak(ech)) {
                            int offs = se;
                            wls.insert(offs, softBreakSequence());
                        }
                    }
                }
                if(logLvl > 1)
                    Loggy.error(TAG, "doEditableToString: nbl: " + nlb + " after.lc: " + createLayout.apply(wls).getLineCount() + " s: " + wls);
                s = wls;
            }
        } else {
            // This branch is reached with isStrict true only when attrs are invalid, which gives
            // SOFT. Otherwise it gives HARD.
            nlb = isStrict ? NeedLineBreaks.SOFT : NeedLineBreaks.HARD;
        }

        // b starts as a copy of s. Every edit happens at or after the current idx, so positions
        // below idx in b still match s as the scan moves left.
        StringBuilder b = new StringBuilder(s.toString());

        for(int idx = s.length() - 1; idx >= 0; --idx) {
            char ech = s.charAt(idx);
            if (isLineBreak(ech)) {
                if(logLvl > 1)
                    Loggy.error(TAG, "doEditableToString: " + (isSoftBreakAt(s, idx) ? "soft" : "hard") + " line break - " + Integer.toString(s.charAt(idx), 16));
                // A soft break becomes U+2028 in SOFT mode and is deleted otherwise. A hard break
                // is untouched unless the mode is NONE.
                if(isSoftBreakAt(s, idx)) {
                    b.replace(idx, idx + 1, nlb == NeedLineBreaks.SOFT ? "\u2028" : "");
                }
                else if (nlb == NeedLineBreaks.NONE){
                    b.replace(idx, idx + 1, " ");
                }
                if(dropTrailingSpaces) {
                    int leftWS = idx - 1;
                    int rightWS = idx + 1;
                    // rightWS ends just past the run of whitespace following the break, as
                    // measured in s.
                    for(; rightWS < s.length() && isWhitespace(s.charAt(rightWS)); ++rightWS);
                    // When the soft break was just deleted from b, characters after idx in b sit
                    // one place further left than in s.
                    int shift = (isSoftBreakAt(s, idx) && nlb != NeedLineBreaks.SOFT) ? 1 : 0;
                    // Example with "ab \n  cd", a hard break at idx 3 and HARD mode: rightWS
                    // becomes 6, so b[4,6) is removed, giving "ab \ncd".
                    if(rightWS > idx + 1) {
                        b.replace(idx + 1 - shift, rightWS - shift, "");
                    }
                    // Continuing that example, leftWS stops at 1 ('b'), so b[2,3) is removed,
                    // giving "ab\ncd". A run of whitespace reaching index 0 is left in place.
                    for(; leftWS >= 0 && isWhitespace(s.charAt(leftWS)); --leftWS);
                    if(leftWS >= 0 && leftWS < idx - 1) {
                        b.replace(leftWS + 1, idx, "");
                    }
                    // continue scanning from the first non-whitespace char before the break
                    idx = leftWS + 1;
                }
            }
        }

        final String res = b.toString();

        if(logLvl > 1)
            Loggy.error(TAG, "doEditableToString: nbl: " + nlb + " s: " + res);

   if(logLvl > 1) {

            Loggy.error(TAG, "doEditableToString: " +
                    "\n in: " + s_ +
                    "\n in.repr: " + BundleUtil.toJsonString(new GsonBuilder().create(), s_.toString(), false) +
                    "\n mi: " + s +
                    "\n mi.repr: " + BundleUtil.toJsonString(new GsonBuilder().create(), s.toString(), false) +
                    "\n ou: " + b +
                    "\n ou.repr: " + BundleUtil.toJsonString(new GsonBuilder().create(), b.toString(), false)
                    );
        }
        // Returns the string built from b. The logging above does not change it.
        return res;
    }

    /**
     * Returns 0 when not ready. Otherwise it refreshes attrs and counts lines at the current width
     * and style.
     */
    public int countLines(Spanned editable) {
        if(!isReady())
            return 0;
        updateAttrs();
        StaticLayout layout = buildLayout(editable);
        return layout.getLineCount();
    }

    /**
     * Debug aid that logs the paint, font metrics, spacing and the extent and text of each
     * laid-out line.
     */
    public void dumpLayout(Spanned editable) {
        if(!isReady()) {
            Loggy.error(TAG, "dumpLayout: not ready");
            return;
        }
        updateAttrs();
        Loggy.error(TAG, "dumpLayout: attrs - area: " + limits);
        Loggy.error(TAG, "dumpLayout: attrs - text: " + textStyle);
        Loggy.error(TAG, "dumpLayout: text (l: " + editable.length() + "): " + editable);
        StaticLayout layout = buildLayout(editable);
        TextPaint paint = layout.getPaint();
        android.graphics.Paint.FontMetrics fm = paint.getFontMetrics();
        android.graphics.Paint.FontMetricsInt fmInt = paint.getFontMetricsInt();
        int fontStyle = paint.getTypeface().getStyle();
        // Typeface.getWeight exists only from API P, so 0 is logged on older versions.
        int fontWeight = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? paint.getTypeface().getWeight() : 0;
        StringBuilder params = new StringBuilder();
        params.append("\n" + "- typeface - style:");
        if(paint.getTypeface().isBold()) params.append(" bold");
        if(paint.getTypeface().isItalic()) params.append(" italic");
        if((paint.getFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0) params.append(" underline");
        if(!paint.getTypeface().isBold() && !paint.getTypeface().isItalic() && (paint.getFlags() & Paint.UNDERLINE_TEXT_FLAG) == 0 ) params.append(" normal");
        params.append(" [" + Integer.toString(fontStyle, 16) + "]"  + ", weight: " + fontWeight);
        if(paint.getLetterSpacing() != 0) params.append(", l.sp: " + paint.getLetterSpacing());
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if(paint.getWordSpacing() != 0) params.append(", w.sp: " + paint.getWordSpacing());
        }
        if(!TextUtils.isEmpty(paint.getFontFeatureSettings()))
            params.append(", f.features: " + paint.getFontFeatureSettings());
        params.append("\n" + "- text.sz: " + paint.getTextSize());
        if(layout.getSpacingAdd() != 0 || layout.getSpacingMultiplier() != 1.0) {
            params.append(" ln.space -");
            if(layout.getSpacingAdd() != 0) params.append(" add: " + layout.getSpacingAdd());
            if(layout.getSpacingMultiplier() != 1.0) params.append(" mult: " + layout.getSpacingMultiplier());
        }
        params.append("\n" + "- fm asc: " + fm.ascent + " desc: " + fm.descent + " lead: " + fm.leading);
        params.append("\n" + "- fmi asc: " + fmInt.ascent + " desc: " + fmInt.descent + " lead: " + fmInt.leading);
        // The widest getLineMax across all lines, shown next to the layout width.
        float maxLineMax = 0;
        for(int i = 0; i < layout.getLineCount(); ++i) {
            if(layout.getLineMax(i) > maxLineMax) maxLineMax = layout.getLineMax(i);
        }
        params.append(
                "\n" + "- w: " + layout.getWidth() +
                        " lines.max.m: " + maxLineMax
        );
        params.append("\n" + "- h: " + layout.getHeight());
        params.append("\n" + "- line.cnt: " + layout.getLineCount());
        params.append("\n" + "- lines");
        for(int i = 0; i < layout.getLineCount(); ++i) {
            params.append(
                    "\n" + "    " +
                            i +
                            " - " +
                            "l.m: " + layout.getLineMax(i) + " - l.w: " + layout.getLineWidth(i) +
                            " - " +
                            "b-t: " + (layout.getLineBottom(i) - layout.getLineTop(i)) +
                            " - " +
                            "d-a: " + (layout.getLineDescent(i) - layout.getLineAscent(i)) +
                    " -|" + editable.subSequence(layout.getLineStart(i), layout.getLineEnd(i)) + "|");
        }

        Loggy.error(TAG, "dumpLayout: layout: " + params);
    }

    /**
     * Being ready requires both the subclass switch and a non-null context.
     */
    public final boolean isReady() {
        return true
                && isEnabled()
                && getContext() != null
                ;
    };

    /**
     * Needs updateAttrs to have run, because limits and textStyle start out null.
     */
    public final boolean hasValidAttrs() {
        return true
            && limits.getMaxWidth() > 0
            && textStyle.getFontSize() > 0
        ;
    }

    /**
     * Only a strict field limited to exactly one line counts. A limit of 0 (unlimited) or 2 does
     * not.
     */
    public final boolean isSingleLine() {
        return true
                && limits.getMaxLineCount() == 1
                && isStrict()
                ;
    }

    /**
     * Applies at most one edit per call and then returns. Android calls afterTextChanged again
     * after that edit, so the next pass handles the next line.
     */
    public final void reformat(Editable text) {
        final StaticLayout layout = buildLayout(text);
        final Layout sl = layout;
        // The layout is built before this check. With a zero width or font size, no edit, count or
        // excess marking happens.
        if(!hasValidAttrs()) {
            if(getLogLevel() > 2)
                Loggy.error(TAG, "reformat: " + "no valid attrs: " + limits);
            lineCount = 0;
            exceeded = false;
            return;
        }
        lineCount = layout.getLineCount();
        // With a limit of 3 and 5 laid-out lines, exceeded is true. With a limit of 0 it is never
        // true.
        exceeded =
                true
                && limits.getMaxLineCount() > 0
                && layout.getLineCount() > limits.getMaxLineCount();
        if(getLogLevel() > 2)
            Loggy.error(TAG, "reformat: " + "text: " + text + " line.cnt: " + layout.getLineCount() + " exceeded: " + exceeded);
        // Turns the first line break that ends a non-final line into a space. The text then relays
        // out on one line, or the next pass finds the next break.
        if(isSingleLine()) {
            for (int i = 0; i < lineCount - 1; ++i) {
                int ss = layout.getLineStart(i);
                int se = layout.getLineEnd(i);
                if(ss >= se) continue;
                char ech = text.charAt(se - 1);
                if (isLineBreak(ech)) {
                    if(getLogLevel() > 2)
                        Loggy.error(TAG, "reformat: " + "strict single line - line break - will replace it with space idx: " + i + " end: " + (se) + " ch: " + Integer.toString(ech, 16) + " category: " + Integer.toString(Character.getType(ech), 16) + " s: " + text.subSequence(ss, se));
                    text.replace(se - 1, se, " ");
                    return;
                }
            }
        } else if(isWrapEnabled()){
            // The width of one space is measured lazily, at most once per call.
            double singleSpaceW = -1;
            for(int i = 0; i < lineCount - 1; ++i) {
                if(getLogLevel() > 2)
                    Loggy.error(TAG, "reformat: " + "idx: " + i + " start: " + layout.getLineStart(i) + " end: " + layout.getLineEnd(i) + " w: " + layout.getLineWidth(i) + " maxW: " + limits.getMaxWidth());
                int ss = sl.getLineStart(i);
                int se = sl.getLineEnd(i);
                if(ss >= se) continue;
                char ech = text.charAt(se - 1);
                if(getLogLevel() > 2)
                    Loggy.error(TAG, "reformat: " + "idx: " + i + " end: " + (se) + " ch: " + Integer.toString(ech, 16) + " category: " + Integer.toString(Character.getType(ech), 16) + " s: " + text.subSequence(ss, se));
                // A non-final line that does not end in a break was wrapped by the layout, so the
                // wrap is made explicit at se.
                if(!isLineBreak(ech)) {
                    if(getLogLevel() > 2)
                        Loggy.error(TAG, "reformat: " + "no line break - will insert LS idx: " + i + " end: " + (se) + " ch: " + Integer.toString(ech, 16) + " category: " + Integer.toString(Character.getType(ech), 16) + " s: " + text.subSequence(ss, se));
                    text.insert(se, softBreakSequence());
                    return;
                }
                // a soft break may be dropped when the line and the next one fit together
                if( isSoftBreakAt(text, se - 1) ) {
                    double wI = sl.getLineWidth(i);
                    double wI1 = sl.getLineMax(i + 1);
                    // The line consists only of the break character.
                    boolean isEmpty = ss + 1 >= se;
                    // When a space already precedes the break, no extra space width is added to
                    // the joined line.
                    boolean trailingSpace = !isEmpty && text.charAt(se - 2) == ' ';
                    double wSum;
                    if(trailingSpace) {
                        wSum = wI + wI1;
                    } else {
                        if(singleSpaceW < 0) {
                            singleSpaceW = sl.getPaint().measureText(" ");
                        }
                        wSum = wI + singleSpaceW + wI1;
                    }
                    if(wSum <= limits.getMaxWidth()) {
                        if(getLogLevel() > 2)
                            Loggy.error(TAG, "reformat: "
                                    + "two adjacent lines are short enough"
                                    + " - " + (! trailingSpace ? "will insert space" : "will remove LS")
                                    + " idx: " + i
                                    + " curW: " + wI
                                    + " nxtW: " + wI1
                                    + " sumW: " + wSum
                                    + " will: " + text.subSequence(ss, se - 1) + (!trailingSpace ? " " : "") + text.subSequence(sl.getLineStart(i + 1), sl.getLineEnd(i + 1))
                            );
                        // The break becomes a space unless the line is empty or already ends in a
                        // space, in which case it is simply deleted.
                        if(!isEmpty && !trailingSpace) {
                            text.replace(se - 1, se, " ");
                        } else {
                            text.delete(se - 1, se);
                        }
                        return;
                    }
                }
            }
        }
        // Reached only when no edit was made above. It colours the text past the allowed line
        // count opaque red.
        if(limits.getMaxLineCount() > 0) {
            // One span object is reused so that removeSpan finds the same instance that was set
            // earlier.
            if(excessSpan == null)
                excessSpan = new ForegroundColorSpan(0xFFFF0000);
            int lineCount = layout.getLineCount();
            if(lineCount > limits.getMaxLineCount()) {
                // With a limit of 3, colouring starts at the first character of the fourth
                // laid-out line and runs to the end of the text.
                int excStart = layout.getLineStart(limits.getMaxLineCount());
                text.setSpan(excessSpan, excStart, text.length(), 0);
            } else {
                text.removeSpan(excessSpan);
            }
        }
    }

    /**
     * Null providers fall back to the DEFAULT instances. Fields are replaced only when a value
     * differs, and the result reports whether anything changed.
     */
    public final boolean updateAttrs() {
        LayoutLimits l = Optional.ofNullable(provideLimits()).orElse(LayoutLimits.DEFAULT);
        TextStyle s = Optional.ofNullable(provideTextStyle()).orElse(TextStyle.DEFAULT);
        final boolean limitChanged = !Objects.equals(limits, l);
        final boolean styleChanged = !Objects.equals(textStyle, s);
        if(limitChanged)
            limits = l;
        if(styleChanged)
            textStyle = s;
        return limitChanged || styleChanged;
    }

    /**
     * Set by reformat and reported through notifyExceeded. It is reset to false when attrs are
     * invalid.
     */
    public boolean exceeded;

    /**
     * Line count from the last reformat, or 0 when attrs were invalid.
     */
    public int lineCount;

    public LayoutLimits limits;

    public TextStyle textStyle;

    /**
     * Created on first use in reformat and then kept.
     */
    public ForegroundColorSpan excessSpan;

    /**
     * Uses the stored fields, so updateAttrs must have set them first.
     */
    public final StaticLayout buildLayout(Spanned editable) {
        return createLayout(editable, limits.getMaxWidth(), textStyle.createPaint());
    }

    /**
     * Does not check isReady. It refreshes attrs so that hasValidAttrs and isSingleLine use the
     * current values.
     */
    public String toPlainString(Spanned editable) {
        updateAttrs();
        return editableToString(editable, limits, textStyle, isSingleLine(), hasValidAttrs(), keepsHardBreaks(), isWrapEnabled(), trimsSpaces(), getLogLevel());
    }
    public Spanned toEditable(String plain) {
        updateAttrs();
        return stringToEditable(plain, isSingleLine(), isWrapEnabled(), trimsSpaces(), getLogLevel());
    }

    /**
     * Same as the watcher callback but without notifyExceeded, for reformatting on demand.
     */
    public final void reformatIfReady(Editable ed) {
        if(isReady()) {
            updateAttrs();
            reformat(ed);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged(Editable editable) {
        if(isReady()) {
            updateAttrs();
            reformat(editable);
        }
        notifyExceeded(exceeded);
    }

    /**
     * Marker with no state. Its presence on a "\n" is what makes that break soft.
     */
    public static class SoftBreakSpan {
    }

}
