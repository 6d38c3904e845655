/*
 * A serializable record of one image picked for cropping: its source, its crop and caption edits,
 * its month slot and whether it failed to load. It travels through fragment arguments and saved
 * state. The copy constructor makes the working copy that CropActivity edits while the original
 * stays as a baseline, and copyEditsFrom carries only the crop and caption across.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageSource;

import java.io.Serializable;
import java.util.UUID;

public class CropFileInfo implements Serializable {

	/**
	 * Changing fields without changing this value can break reading of instances serialized
	 * earlier.
	 */
	private static final long serialVersionUID = 18L;
	
	private String mMediaId;
    private String mUrl;
    private String mInfoId;
    private CropImageData mCropImageData;
    private ImageSource mImageSource;
    private String mImageText;
    private long mCreateDateTime;
    private int mMonthIndex;
    private boolean mIsBroken;

    public CropFileInfo(String mediaId, String url, long createDateTime, ImageSource source) {
        mUrl = url;
        mMediaId = mediaId;
        // Each new record gets a random id; copies keep it, so an original and its copy share one
        // id.
        mInfoId = UUID.randomUUID().toString();
        mCreateDateTime = createDateTime;
        mImageSource = source;
    }

    public CropFileInfo(CropFileInfo other) {
        mUrl = other.mUrl;
        mMediaId = other.mMediaId;
        mInfoId = other.mInfoId;
        // Cloned, so the original and the copy do not share one CropImageData object.
        mCropImageData = other.mCropImageData == null ? null : other.mCropImageData.clone();
        mImageSource = other.mImageSource;
        mImageText = other.mImageText;
        mCreateDateTime = other.mCreateDateTime;
        mMonthIndex = other.mMonthIndex;
        mIsBroken = other.mIsBroken;
    }

    public void copyEditsFrom(CropFileInfo other) {
        mCropImageData = other.mCropImageData == null ? null : other.mCropImageData.clone();
        mImageText = other.mImageText;
    }

    public long getCreateDateTime() {
		return mCreateDateTime;
	}
    
    public CropImageData getCropImageData() {
        return mCropImageData;
    }

    public ImageSource getImageSource() {
        return mImageSource;
    }

    /**
     * Maps the source to the name sent with uploads; any other source, including null, becomes
     * GALLERY.
     */
    public String getSourceName() {
        if (mImageSource == ImageSource.PICASA)
            return "PICASA";
        else if (mImageSource == ImageSource.INSTAGRAM)
            return "INSTAGRAM";
        else
            return "GALLERY";
    }

    public String getImageText() {
        return mImageText;
    }

    public String getInfoId() {
        return mInfoId;
    }

    public boolean isBroken() {
        return mIsBroken;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public int getMonthIndex() {
        return mMonthIndex;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isPicasa() {
        return getImageSource() == ImageSource.PICASA;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(mUrl);
    }

    // non-copy interface
    public void setCropImageData(CropImageData cropImageData) {
        // Stores the reference as given, unlike the copy paths, which clone.
        mCropImageData = cropImageData;
    }

    public void setImageText(String text) {
        mImageText = text;
    }

    public void setBroken(boolean broken) {
        mIsBroken = broken;
    }

    public void setMonthIndex(int monthIndex) {
        mMonthIndex = monthIndex;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
