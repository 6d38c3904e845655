/*
 * The source passed to trackFriendIntent; allValues returns all three constants in declaration
 * order.
 */
package il.co.eltevik.lupagroupa.analytics;

public enum FriendIntentSource
{
	NEW_BOOK, BOOKS, GALLERY_SOURCE;

	public static FriendIntentSource[] allValues ()
	{
		return new FriendIntentSource[] {NEW_BOOK, BOOKS, GALLERY_SOURCE};
	}
}
