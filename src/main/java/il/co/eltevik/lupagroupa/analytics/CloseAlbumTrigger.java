/*
 * The trigger passed to trackBookCloseIntent; allValues returns both constants in order.
 */
package il.co.eltevik.lupagroupa.analytics;

public enum CloseAlbumTrigger
{
	BOOKS, PHOTOS;

	public static CloseAlbumTrigger[] allValues ()
	{
		return new CloseAlbumTrigger[] {BOOKS, PHOTOS};
	}
}
