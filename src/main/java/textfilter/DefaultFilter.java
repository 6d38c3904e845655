/*
 * Passes every edit through by returning null, which the InputFilter contract reads as keeping the
 * source; FilterBase adds nothing.
 */
package textfilter;

import android.text.InputFilter;
import android.text.Spanned;

public class DefaultFilter extends FilterBase implements InputFilter {
    // accepts input unchanged
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
            int dstart, int dend) {
        return null;
    }
}
