/*
 * Serializable holder for an event token and an AlbumImage. Both are set once in the constructor,
 * kept in final fields and read back through getters. Neither value is checked for null.
 */
package il.co.eltevik.protocol.groupa.service;

import il.co.eltevik.protocol.groupa.AlbumImage;

import java.io.Serializable;

public class ImageUploadResult implements Serializable {
	private static final long serialVersionUID = 4L;
	private final String mEventToken;
	private final AlbumImage mAlbumImage;

	public ImageUploadResult(String eventToken, AlbumImage albumImage) {
		mEventToken = eventToken;
		mAlbumImage = albumImage;
	}

	public AlbumImage getAlbumImage() {
		return mAlbumImage;
	}

	public String getEventToken() {
		return mEventToken;
	}
}
