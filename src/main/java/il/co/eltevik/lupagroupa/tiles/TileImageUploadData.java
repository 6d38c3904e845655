/*
 * Carries one tile image as a serializable value: an id, its image source, an optional URL and
 * optional crop settings. The caller-id constructor leaves the URL and crop null. The URL
 * constructor mints a random UUID id. The copy constructor, which clone() reuses, keeps the id.
 */
package il.co.eltevik.lupagroupa.tiles;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageSource;

import java.io.Serializable;
import java.util.UUID;

public class TileImageUploadData implements Serializable{

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 13;
	
	private String mId;
	private CropImageData mCropImageData;
	private ImageSource mImageSource;
	private String mUrl;
	
	public TileImageUploadData(ImageSource imageSource, String imageId){
		mId = imageId;
		mImageSource = imageSource;
	}
	public TileImageUploadData(TileImageUploadData tileImageUploadData){
		mId = tileImageUploadData.mId;
		mImageSource = tileImageUploadData.mImageSource;
		mUrl = tileImageUploadData.mUrl;
		if (tileImageUploadData.mCropImageData != null){
			mCropImageData = tileImageUploadData.mCropImageData.clone();
		}
	}
	public TileImageUploadData(ImageSource imageSource, String imageUrl, CropImageData cropImageData){
		mId = UUID.randomUUID().toString();
		mImageSource = imageSource;
		mUrl = imageUrl;
		if (cropImageData != null){
			mCropImageData = cropImageData.clone();
		}
	}
	
	
	/**
	 * Unlike the URL constructor, the copy keeps the same id.
	 */
	@Override
	public TileImageUploadData clone(){
		return new TileImageUploadData(this);
	}
	
	public CropImageData getCropImageData(){
		return mCropImageData;
	}
	
	public String getId(){
		return mId;
	}
	
	public ImageSource getImageSource(){
		return mImageSource;
	}
	
	public String getUrl(){
		return mUrl;
	}
}
