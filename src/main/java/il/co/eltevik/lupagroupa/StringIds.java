package il.co.eltevik.lupagroupa;

/**
 * The fields are not final, so each use reads the value at runtime. The ids skip 0x7f110007,
 * 0x7f110008 and 0x7f11000f, and the names are numbered in sequence, not by id.
 */
public final class StringIds {

	// aapt resource value: 0x7f110000
	public static int stringRes1 = 0x7f110000;

	// aapt resource value: 0x7f110001
	public static int stringRes2 = 0x7f110001;

	// aapt resource value: 0x7f110002
	public static int stringRes3 = 0x7f110002;

	// aapt resource value: 0x7f110003
	public static int stringRes4 = 0x7f110003;

	// aapt resource value: 0x7f110004
	public static int stringRes5 = 0x7f110004;

	// aapt resource value: 0x7f110005
	public static int stringRes6 = 0x7f110005;

	// aapt resource value: 0x7f110006
	public static int stringRes7 = 0x7f110006;

	// aapt resource value: 0x7f110009
	public static int stringRes8 = 0x7f110009;

	// aapt resource value: 0x7f11000a
	public static int stringRes9 = 0x7f11000a;

	// aapt resource value: 0x7f11000b
	public static int stringRes10 = 0x7f11000b;

	// aapt resource value: 0x7f11000c
	public static int stringRes11 = 0x7f11000c;

	// aapt resource value: 0x7f11000d
	public static int stringRes12 = 0x7f11000d;

	// aapt resource value: 0x7f11000e
	public static int stringRes13 = 0x7f11000e;

	// aapt resource value: 0x7f110010
	public static int stringRes14 = 0x7f110010;

	// aapt resource value: 0x7f110011
	public static int stringRes15 = 0x7f110011;

	public static int forbiddenCharsMessage = R.string.forbidden_chars_message;
}
