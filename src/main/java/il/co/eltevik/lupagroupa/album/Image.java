package il.co.eltevik.lupagroupa.album;

import il.co.eltevik.lupagroupa.CropPosition;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.ImageCrop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Serializable snapshot of an AlbumImage. Width and height are the medium rendition's size. The
 * original dimensions are kept separately.
 */
public class Image implements Serializable {
    private static final long serialVersionUID = 10L;

    private final String mImageId;
    private final int mUniqueId;
    private final String mImageName;
    private final String mImageText;
    private final String mOwnerName;
    private final boolean mIsOwner;
    private final boolean mIsMaster;
    private final boolean mIsPostcardEnabled;
    private final boolean mIsImageOnStack;
    private final int mImageWidth;
    private final int mImageHeight;
    private final int mImageOriginalWidth;
    private final int mImageOriginalHeight;
    private final ArrayList<CropPosition> mRoiList;

    public Image(AlbumImage image) {
        mUniqueId = image.getUniqueId();
        mImageId = image.getImageId();
        mImageName = image.getImageName();
        mImageText = image.getImageText();
        mOwnerName = image.getOwnerName();
        mIsOwner = image.getOwner();
        mIsMaster = image.getMaster();
        mIsPostcardEnabled = image.getPostCardEnabled();
        mIsImageOnStack = image.getStack();
        mImageWidth = image.getImageMediumWidth();
        mImageHeight = image.getImageMediumHeight();
        mImageOriginalWidth = image.getImageOriginalWidth();
        mImageOriginalHeight = image.getImageOriginalHeight();

        // mRoiList stays null when the image has no default crops, which is distinct from an empty
        // list. Crops without a rect are skipped, so the list can be shorter than the input.
        ArrayList<ImageCrop> cropRects = image.getRoiDefault();
        ArrayList<CropPosition> positions = null;
        if (cropRects != null) {
            positions = new ArrayList<>(cropRects.size());
            for (ImageCrop crop : cropRects) {
                ImageCrop.CropRect rect = crop.getCropRect();
                if (rect != null) {
                    CropPosition position = new CropPosition(rect);
                    positions.add(position);
                }
            }
        }
        mRoiList = positions;
    }

    /**
     * Compares every field. The string fields are compared with equals on this instance's value,
     * so a null id, name, text or owner name here throws NullPointerException. For mRoiList,
     * deepEquals treats two nulls as equal, but null and an empty list as different.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Image)) {
            return false;
        }

        Image other = (Image) o;
        if (mUniqueId != other.mUniqueId) {
            return false;
        } else if (!mImageId.equals(other.mImageId)) {
            return false;
        } else if (!mImageName.equals(other.mImageName)) {
            return false;
        } else if (!mImageText.equals(other.mImageText)) {
            return false;
        } else if (!mOwnerName.equals(other.mOwnerName)) {
            return false;
        } else if (mIsOwner != other.mIsOwner) {
            return false;
        } else if (mIsMaster != other.mIsMaster) {
            return false;
        } else if (mIsPostcardEnabled != other.mIsPostcardEnabled) {
            return false;
        } else if (mIsImageOnStack != other.mIsImageOnStack) {
            return false;
        } else if (mImageWidth != other.mImageWidth) {
            return false;
        } else if (mImageHeight != other.mImageHeight) {
            return false;
        } else if (mImageOriginalWidth != other.mImageOriginalWidth) {
            return false;
        } else if (mImageOriginalHeight != other.mImageOriginalHeight) {
            return false;
        } else if (!Objects.deepEquals(mRoiList, other.mRoiList)) {
            return false;
        }

        return true;
    }

    /**
     * Uses a subset of the fields that equals compares, so equal images hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mUniqueId, mImageId, mImageName, mImageText, mOwnerName, mIsOwner,
                mIsMaster, mIsPostcardEnabled, mIsImageOnStack, mImageWidth, mImageHeight,
                mImageOriginalWidth, mImageOriginalHeight);
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public String getImageId() {
        return mImageId;
    }

    public String getImageName() {
        return mImageName;
    }

    public String getImageText() {
        return mImageText;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public boolean isMaster() {
        return mIsMaster;
    }

    public boolean isOwner() {
        return mIsOwner;
    }

    public boolean isPostcardEnabled() {
        return mIsPostcardEnabled;
    }

    public String getOwnerName() {
        return mOwnerName;
    }

    /**
     * Returns the held list itself, not a copy, and it may be null.
     */
    public ArrayList<CropPosition> getRoiList() {
        return mRoiList;
    }

    public boolean isImageOnStack() {
        return mIsImageOnStack;
    }

    public int getUniqueId() {
        return mUniqueId;
    }

    // ----- ImageViewHolder/ImageAdapter: images still in this device's upload queue, and deletes -----

    /** False for an image still in this device's upload queue: the server does not list it yet. */
    private boolean mRemote = true;
    /** False until the image's upload is done; server images are uploaded. */
    private boolean mUploaded = true;
    /** The status line a queued image shows under it (null for server images). */
    private String mInfo;
    /** A queued upload's source id (the gallery or Google Photos id it was picked by). */
    private String mLocalId;
    /** Set while the image's delete request runs. */
    private boolean mMarkedForDeletion;

    /**
     * An image of the album's upload queue (UploadService's UploadImageData), listed after the
     * server's until the server has it: its source id, its file name (which stands for the id it
     * does not have yet), its text and its status line.
     */
    public Image(String localId, String fileName, String text, String info) {
        mUniqueId = 0;
        mImageId = fileName;
        mImageName = fileName;
        mImageText = text != null ? text : "";
        mOwnerName = "";
        mIsOwner = true;
        mIsMaster = false;
        mIsPostcardEnabled = false;
        mIsImageOnStack = false;
        mImageWidth = 0;
        mImageHeight = 0;
        mImageOriginalWidth = 0;
        mImageOriginalHeight = 0;
        mRoiList = null;
        mRemote = false;
        mUploaded = false;
        mInfo = info;
        mLocalId = localId;
    }

    public boolean isRemote() {
        return mRemote;
    }

    public boolean isUploaded() {
        return mUploaded;
    }

    public String getInfo() {
        return mInfo;
    }

    public String getLocalId() {
        return mLocalId;
    }

    public boolean isMarkedForDeletion() {
        return mMarkedForDeletion;
    }

    public void setMarkedForDeletion(boolean markedForDeletion) {
        mMarkedForDeletion = markedForDeletion;
    }
}
