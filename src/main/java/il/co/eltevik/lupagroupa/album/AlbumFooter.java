/*
 * Names the three footer tabs: books, orders and profile.
 */
package il.co.eltevik.lupagroupa.album;

public enum AlbumFooter {
	FOOTER_BOOKS, FOOTER_ORDERS, FOOTER_PROFILE;
	public static AlbumFooter[] allValues() {
		return new AlbumFooter[] {FOOTER_BOOKS, FOOTER_ORDERS, FOOTER_PROFILE};
	}
}
