/*
 * Lists the image grid's modes: preview, two delete variants and add.
 */
package il.co.eltevik.lupagroupa.album;

public enum AlbumImagesGridMode {
	PREVIEW, DELETE_ATMOST, DELETE_EXACT, ADD;
	public static AlbumImagesGridMode[] allValues() {
		return new AlbumImagesGridMode[] {PREVIEW, DELETE_ATMOST, DELETE_EXACT, ADD};
	}
}
