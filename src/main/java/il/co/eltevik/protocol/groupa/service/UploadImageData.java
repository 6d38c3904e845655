/*
 * Holds the settings for one image upload: event token, source, text, crop, size limits, JPEG
 * quality and flags. Each field carries a Gson key for JSON. All fields are final and set only in
 * constructors. The crop data is cloned on the way in, so the caller's later changes to its object
 * do not reach this one. withExclusive and withOriginalFileName return this when the value is
 * unchanged; otherwise they build a new instance through the full constructor. clone() goes
 * through the copy constructor.
 */
package il.co.eltevik.protocol.groupa.service;

import android.text.TextUtils;

import il.co.eltevik.image.CropImageData;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class UploadImageData implements Serializable {
  private static final long serialVersionUID = 20L;
  /**
   * Gson writes and reads these SerializedName strings as the JSON keys. Renaming a Java field
   * leaves the wire format alone, but editing a string changes it.
   */
  @SerializedName("CreateTime")
  private final long mCreateTime;
  @SerializedName("EventToken")
  private final String mEventToken;
  @SerializedName("ImageData")
  private final CropImageData mCropImageData;
  @SerializedName("ImageId")
  private final String mImageId;
  @SerializedName("ImageSource")
  private final String mImageSource;
  @SerializedName("JpegQuality")
  private final int mJpegQuality;
  @SerializedName("MaxImageSize")
  private final int mMaxImageSize;
  @SerializedName("MinScaleImageSize")
  private final int mMinScaleImageSize;
  @SerializedName("OriginalFileName")
  private final String mOriginalFileName;
  @SerializedName("SourceType")
  private final String mSourceType;
  @SerializedName("Text")
  private final String mText;
  @SerializedName("need_faces")
  private final boolean mNeedFaces;
  @SerializedName("exclusive")
  private final boolean mExclisive;

  public UploadImageData(String eventToken, String sourceType, String text,
      CropImageData cropImageData, String imageSource, String originalFileName,
      long createTime, String imageId, int maxImageSize, int minScaleImageSize,
      int jpegQuality, boolean needFaces, boolean exclusive) {
    super();
    mEventToken = eventToken;
    mSourceType = sourceType;
    mText = text;
    // A null crop stays null. Otherwise it is cloned, so edits to the caller's CropImageData after
    // construction do not alter this upload.
    mCropImageData = cropImageData != null ? cropImageData.clone() : null;
    mImageSource = imageSource;
    mOriginalFileName = originalFileName;
    mCreateTime = createTime;
    mImageId = imageId;
    mMaxImageSize = maxImageSize;
    mMinScaleImageSize = minScaleImageSize;
    mJpegQuality = jpegQuality;
    mNeedFaces = needFaces;
    mExclisive = exclusive;
  }

  /**
   * Copies field by field. Strings are shared because they are immutable; only the crop data is
   * cloned again.
   */
  public UploadImageData(UploadImageData source) {
    super();
    mEventToken = source.mEventToken;
    mSourceType = source.mSourceType;
    mText = source.mText;
    mCropImageData = source.mCropImageData != null ? source.mCropImageData.clone() : null;
    mImageSource = source.mImageSource;
    mOriginalFileName = source.mOriginalFileName;
    mCreateTime = source.mCreateTime;
    mImageId = source.mImageId;
    mMaxImageSize = source.mMaxImageSize;
    mMinScaleImageSize = source.mMinScaleImageSize;
    mJpegQuality = source.mJpegQuality;
    mNeedFaces = source.mNeedFaces;
    mExclisive = source.mExclisive;
  }

  public UploadImageData withExclusive(boolean exclusive) {
    // Returns the same instance when nothing changes, so callers cannot rely on getting a distinct
    // object back.
    if (exclusive == mExclisive) {
      return this;
    }
    // The full constructor clones mCropImageData once more, so the new instance does not share
    // crop data with this one.
    return new UploadImageData(
        mEventToken,
        mSourceType,
        mText,
        mCropImageData,
        mImageSource,
        mOriginalFileName,
        mCreateTime,
        mImageId,
        mMaxImageSize,
        mMinScaleImageSize,
        mJpegQuality,
        mNeedFaces,
        exclusive);
  }

  public UploadImageData withOriginalFileName(String originalFileName) {
    // TextUtils.equals counts two nulls as equal and null versus non-null as different. Passing
    // null when the name is already null therefore returns this.
    if (TextUtils.equals(originalFileName, mOriginalFileName)) {
      return this;
    }
    return new UploadImageData(
        mEventToken,
        mSourceType,
        mText,
        mCropImageData,
        mImageSource,
        originalFileName,
        mCreateTime,
        mImageId,
        mMaxImageSize,
        mMinScaleImageSize,
        mJpegQuality,
        mNeedFaces,
        mExclisive);
  }

  /**
   * Delegates to the copy constructor, which deep-copies only the crop data.
   */
  @Override
  public UploadImageData clone() {
    return new UploadImageData(this);
  }

  public long getCreateTime() {
    return mCreateTime;
  }

  public CropImageData getCropImageData() {
    return mCropImageData;
  }

  public String getEventToken() {
    return mEventToken;
  }

  public String getImageId() {
    return mImageId;
  }

  public String getImageSource() {
    return mImageSource;
  }

  public int getJpegQuality() {
    return mJpegQuality;
  }

  public int getMaxImageSize() {
    return mMaxImageSize;
  }

  public int getMinScaleImageSize() {
    return mMinScaleImageSize;
  }

  public String getOriginalFileName() {
    return mOriginalFileName;
  }

  public String getSourceType() {
    return mSourceType;
  }

  public String getText() {
    return mText;
  }

  public boolean isExclusive() {
    return mExclisive;
  }

  /**
   * Exact, case-sensitive match. mSourceType must not be null, or equals throws
   * NullPointerException.
   */
  public boolean isPicasaSource() {
    return mSourceType.equals("PICASA");
  }

  public boolean isNeedFaces() {
    return mNeedFaces;
  }
}
