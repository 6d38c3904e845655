/*
 * Flattens a protocol Category into a serializable name, description and the ids of its images, in
 * the order the category lists them.
 */
package il.co.eltevik.lupagroupa.tiles;

import il.co.eltevik.protocol.groupa.DesignTilesResponse.Category;
import il.co.eltevik.protocol.groupa.DesignTilesResponse.ImageObject;

import java.io.Serializable;
import java.util.ArrayList;

public class TilesCategory implements Serializable{

	private static final long serialVersionUID = 1;
	
	private String mCategoryName;
	private String mDescription;
	
	private ArrayList<String> mTilesImageIds;
	
	public TilesCategory(Category tileCategory){
		mCategoryName = tileCategory.getCategoryName();
		mDescription = tileCategory.getCategoryDescription();
		
		ArrayList<ImageObject> images = tileCategory.getImages();
		// Sized up front to the image count; an empty image list gives an empty id list.
		mTilesImageIds = new ArrayList<String>(images.size());
		for (ImageObject image: images){
			mTilesImageIds.add(image.getId());
		}
	}
	
	public String getCategoryName() {
		return mCategoryName;
	}
	public String getDescription() {
		return mDescription;
	}
	/**
	 * Returns the internal list, so changes by the caller alter this category.
	 */
	public ArrayList<String> getTilesImageIds() {
		return mTilesImageIds;
	}
}
