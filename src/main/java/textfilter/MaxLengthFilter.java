/*
 * An InputFilter that caps the field at maxLength code points, so a surrogate pair counts once. It
 * cuts oversized inserts and shows a toast when both a context and a message are set.
 */
package textfilter;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

public class MaxLengthFilter implements InputFilter {
    public final int maxLength;
    public Context context;
    public String message;

    public MaxLengthFilter(int length, Context context, String message) {
        this.maxLength = length;
        this.context = context;
        this.message = message;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        String destString = dest.toString();
        int destLength = destString.length();
        int destCodePointsCount = destString.codePointCount(0, destLength);
        // Holds the span dstart..dend that the edit replaces; subtracting its count leaves the
        // code points the field keeps.
        String destBeforeCursor = destString.substring(dstart, dend);
        int destCodePointsBeforeCursor = destBeforeCursor.codePointCount(0, destBeforeCursor.length());
        String inputString = source.toString().substring(start, end);
        int inputCodePointsCount = inputString.codePointCount(0, inputString.length());
        int codePointsAfterReplace = destCodePointsCount - destCodePointsBeforeCursor;
        if ((inputCodePointsCount + codePointsAfterReplace) > maxLength) {
            // show toast
            if ((context != null) && (message != null)) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            // new content
            StringBuffer buffer = new StringBuffer();
            // For example, with maxLength 5, a field of "abcd" and nothing replaced, pasting "xyz"
            // gives 3 + 4 > 5 and room for 1, so only "x" is inserted; with no room, an empty
            // buffer rejects the whole insert.
            if (codePointsAfterReplace < maxLength) {
                int maxInsert = maxLength - codePointsAfterReplace;
                int inputIndex = 0;
                for (int i = 0; inputIndex < inputString.length() && i < maxInsert; i++) {
                    int codePoint = inputString.codePointAt(inputIndex);
                    buffer.appendCodePoint(codePoint);
                    // Advancing by charCount keeps surrogate pairs whole.
                    inputIndex += Character.charCount(codePoint);
                }
            }
            return buffer;
        }
        return null;
    }
}
