package il.co.eltevik.protocol.groupa.image;

/**
 * The source of an image
 *
 */
public enum LupaImageSource {

	NONE,
	ALBUM_IMAGE,
	FLIP_BOOK,
	CALENDAR_PREVIEW
	
}
