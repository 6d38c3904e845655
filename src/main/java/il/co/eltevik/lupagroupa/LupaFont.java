/*
 * Lists the selectable fonts, each with a stored code and font resource id, and resolves codes to
 * fonts and fonts to Typefaces. SYSTEM has id 0 and yields a null Typeface.
 */
package il.co.eltevik.lupagroupa;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;
import java.util.Optional;

public enum LupaFont {
	SYSTEM("system", 0),
	OPENSANS("opensans", R.font.opensanshebrew),
	OPENSANS2("opensans2", R.font.opensanshebrew2),
	LUPASANS2("lupasans2", R.font.lupasanshebrew2);

	public final String code;
	public final int resId;

	private LupaFont(String code, int resId) {
		this.code = code;
		this.resId = resId;
	}
	public static LupaFont[] getAllFonts() {
		return new LupaFont[] {SYSTEM, OPENSANS, OPENSANS2, LUPASANS2};
	}
	public static LupaFont fromCodeOrDefault(String code, LupaFont def) {
		return fromCode(code).orElse(def);
	}
	public static Optional<LupaFont> fromCode(String code) {
		// Matches codes exactly through TextUtils.equals, so a null or unknown code gives an empty
		// result and fromCodeOrDefault returns its default.
		return Arrays.stream(values()).filter(ord -> TextUtils.equals(code, ord.code)).findFirst();
	}
	public Typeface getTypeface(Context context) {
		return loadTypeface(this, context);
	}
	public static Typeface loadTypeface(LupaFont font, Context context) {
		// Null means no custom font, and it is returned for null, for SYSTEM or for any zero
		// resource id.
		if (font == null || font == SYSTEM || font.resId == 0)
			return null;
		return ResourcesCompat.getFont(context, font.resId);
	}
}
