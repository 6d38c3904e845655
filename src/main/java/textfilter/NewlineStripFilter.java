/*
 * An InputFilter that turns each run of newlines in inserted text into one space, and returns null
 * to keep the input as is when it contains none.
 */
package textfilter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class NewlineStripFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = null;
        for (int index = start; index < end; index += 1) {
            if (source.charAt(index) == '\n') {
                char[] chars = new char[end - start];
                TextUtils.getChars(source, start, end, chars, 0);
                // For example, "a\n\nb" becomes "a b"; only '\n' is matched.
                result = new String(chars).replaceAll("\n+", " ");
                break;
            }
        }
        return result;
    }
}
