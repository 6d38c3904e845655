/*
 * Lists the four filters an album list can apply: all, open, closed and shared.
 */
package il.co.eltevik.lupagroupa.album;

public enum AlbumFilter {
	FILTER_ALL, FILTER_OPEN, FILTER_CLOSED, FILTER_SHARED;
	public static AlbumFilter[] allValues() {
		return new AlbumFilter[] {FILTER_ALL, FILTER_OPEN, FILTER_CLOSED, FILTER_SHARED};
	}
}
