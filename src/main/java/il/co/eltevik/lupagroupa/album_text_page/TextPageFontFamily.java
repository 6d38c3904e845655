/*
 * Turns a stored font code into a font family and loads that family's Typeface from the app's font
 * resources. Lookup goes through findOrDefault, then findByCode, then matchesCode; loading goes
 * through getTypeface, then loadTypeface.
 */
package il.co.eltevik.lupagroupa.album_text_page;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import il.co.eltevik.lupagroupa.FontResources;

import java.util.Arrays;
import java.util.Optional;

public enum TextPageFontFamily {
    /**
     * Resource id 0 here means no bundled font file.
     */
    SYSTEM("system", 0),
    OPENSANS("opensans", FontResources.opensans),
    OPENSANS2("opensans2", FontResources.opensans2);

    public final String code;
    public final int resId;

    TextPageFontFamily(String code, int resId) {
        this.code = code;
        this.resId = resId;
    }

    public static TextPageFontFamily findOrDefault(String code, TextPageFontFamily defaultFontFamily) {
        return findByCode(code).orElse(defaultFontFamily);
    }

    /**
     * Checks constants in declaration order. TextUtils.equals treats two nulls as equal, but every
     * constant has a non-null code, so a null code yields an empty Optional.
     */
    public static Optional<TextPageFontFamily> findByCode(String code) {
        return Arrays.stream(TextPageFontFamily.values())
                .filter(fontFamily -> matchesCode(code, fontFamily))
                .findFirst();
    }

    public static Typeface loadTypeface(TextPageFontFamily fontFamily, Context context) {
        // A null family, SYSTEM, or any family whose resId is 0 yields null instead of a font.
        if (fontFamily == null || fontFamily == SYSTEM) {
            return null;
        }

        int resId = fontFamily.resId;
        if (resId != 0) {
            return ResourcesCompat.getFont(context, resId);
        }
        return null;
    }

    private static boolean matchesCode(String code, TextPageFontFamily fontFamily) {
        return TextUtils.equals(code, fontFamily.code);
    }

    public Typeface getTypeface(Context context) {
        return loadTypeface(this, context);
    }
}
