/*
 * An InputFilter that checks each inserted text against a code point filter, TEXT_CHARS unless
 * another is given. When any code point is rejected, it replaces the insert with the allowed part
 * and shows the message as a short toast.
 */
package textfilter;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

public class ForbiddenCharFilter implements InputFilter {
    public static final CodePointFilter DEFAULT_FILTER = CodePointSets.TEXT_CHARS;

    public final Context context;
    public final String message;
    public final boolean toastOnReplace;
    public final CodePointFilter allowed;

    public ForbiddenCharFilter(Context context, String message, boolean toastOnReplace, CodePointFilter allowed) {
        this.context = context;
        this.message = message;
        this.toastOnReplace = toastOnReplace;
        this.allowed = allowed == null ? DEFAULT_FILTER : allowed;
    }

    public String filterText(String input) {
        return allowed.sanitizeOrNull(input);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the inserted slice is checked; a null from filterText means all of it is allowed,
        // and returning null tells the framework to keep it unchanged.
        String filteredText = filterText(source.subSequence(start, end).toString());
        if (filteredText != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return filteredText;
        }
        return null; /* keep original */
    }
}
