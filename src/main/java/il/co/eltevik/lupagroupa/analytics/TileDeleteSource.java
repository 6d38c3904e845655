/*
 * The source passed to trackTileDeleted; allValues returns both constants in order.
 */
package il.co.eltevik.lupagroupa.analytics;

public enum TileDeleteSource
{
	CROP, SUMMARY;

	public static TileDeleteSource[] allValues ()
	{
		return new TileDeleteSource[] {CROP, SUMMARY};
	}
}
