package il.co.eltevik.lupagroupa;

/**
 * The field is not final, so the id is read at runtime rather than inlined.
 */
public final class DimenIds2 {

	// aapt resource value: 0x7f120002
	public static int resId = 0x7f120002;
}
