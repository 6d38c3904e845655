package il.co.eltevik.lupagroupa;

/**
 * The fields are not final, so uses read them at runtime instead of inlining the value.
 */
public final class ThemeIds {

	// aapt resource value: 0x7f100000
	public static int appTheme = 0x7f100000;
}
