/*
 * Serializable record of one image's URL, pixel size, thumbnail URL, creation time and content
 * type. All values are set by the single constructor and only read afterwards.
 */
package il.co.eltevik.picasa;

import java.io.Serializable;

public class PicasaImage implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String mUrl;
	private int mWidth;
	private int mHeight;
	private String mThumbnailUrl;
	/**
	 * Stored as a raw long, with no unit conversion; it holds exactly what the caller passed in.
	 */
	private long mCreateDateTime;
	private String mContentType;
	
	public PicasaImage(String url, int width, int height, String thumbnailUrl, long createDateTime, String contentType) {
		mUrl = url;
		mWidth = width;
		mHeight = height;
		mThumbnailUrl = thumbnailUrl;
		mCreateDateTime = createDateTime;
		mContentType = contentType;
		
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}
	
	public long getCreateDateTime() {
		return mCreateDateTime;
	}
	
	public String getContentType() {
		return mContentType;
	}

}
