/*
 * Holds one resource id as a raw number and the base menu id taken from R.
 */
package il.co.eltevik.lupagroupa;

public final class RawIds {
	
	public static int res_7f0f0000 = 2131689472;
	public static final int baseMenu = R.menu.base_menu;
}
