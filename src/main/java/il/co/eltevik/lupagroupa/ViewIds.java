package il.co.eltevik.lupagroupa;

/**
 * View ids; each name's suffix is its value in hex.
 */
public final class ViewIds {
	
	/**
	 * Worked example: 0x7f090000 (2131296256) + 3 = 2131296259.
	 */
	public static int res_7f090003 = 2131296259;
	public static int res_7f090005 = 2131296261;
	public static int res_7f090006 = 2131296262;
	
}
