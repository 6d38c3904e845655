/*
 * Holds one image placement in the editor. It keeps the image's identity (id, unique id, source
 * name, text), a crop position, an EXIF orientation, a float alignment, an optional list of region
 * rectangles and the original pixel size. Instances come from a protocol AlbumImage through
 * fromAlbumImage or from an album Image through a constructor, and both start with a fresh default
 * crop. clone goes through the copy constructor. The @SerializedName values are the JSON keys, and
 * serialVersionUID fixes the Java serialization identity.
 */
package il.co.eltevik.lupagroupa.editor;

import android.text.TextUtils;

import il.co.eltevik.image.ExifOrientation;
import il.co.eltevik.lupagroupa.CropPosition;
import il.co.eltevik.lupagroupa.album.Image;
import il.co.eltevik.protocol.groupa.AlbumImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

import com.google.gson.annotations.SerializedName;

public class FlipImageInfo implements Serializable
{
    /**
     * Java serialization refuses stored objects written with a different value, so change it only
     * when the serialized fields change incompatibly.
     */
    private static final long serialVersionUID = 5L;

    @SerializedName("id")
    private String mId;

    @SerializedName("unique_id")
    private int mUniqueId;

    @SerializedName("text")
    private String mText;

    @SerializedName("source")
    private String mSource;

    @SerializedName("exif_orientation")
    private ExifOrientation mOrientation;

    /**
     * Filled from the constructor's offset parameter and written under the JSON key "alignment".
     */
    @SerializedName("alignment")
    private float mAlignment;

    @SerializedName("crop_position")
    private FlipImageCropPosition mCropPosition;

    /**
     * Null when the source has no region list; the copy constructor and equals both accept a null
     * list.
     */
    @SerializedName("roi_list")
    private ArrayList<FlipImageCropPosition> mRoi;

    @SerializedName("original_width")
    private int mOriginalWidth;

    @SerializedName("original_height")
    private int mOriginalHeight;

    /**
     * Stores each argument as given, without copying, so the caller's crop object and roi list
     * stay shared with this instance.
     */
    public FlipImageInfo(String id, String text, String source, int uniqueId, FlipImageCropPosition crop, ExifOrientation orientation, float offset, ArrayList<FlipImageCropPosition> roi, int originalWidth, int originalHeight)
    {
        mId = id;
        mText = text;
        mUniqueId = uniqueId;
        mSource = source;
        mCropPosition = crop;
        mOrientation = orientation;
        mAlignment = offset;
        mRoi = roi;

        mOriginalWidth = originalWidth;
        mOriginalHeight = originalHeight;

    }

    /**
     * The crop is cloned, and the roi list is a shallow ArrayList clone: the list is new but its
     * FlipImageCropPosition elements are shared. A null crop in src throws NullPointerException
     * here.
     */
    public FlipImageInfo(FlipImageInfo src)
    {
        mId = src.mId;
        mText = src.mText;
        mSource = src.mSource;
        mUniqueId = src.mUniqueId;
        mCropPosition = src.mCropPosition.clone();
        mOrientation = src.mOrientation;
        mAlignment = src.mAlignment;
        // When the source list is null, mRoi keeps its default null.
        if(src.mRoi != null)
            mRoi = (ArrayList<FlipImageCropPosition>) src.mRoi.clone();

        mOriginalWidth = src.mOriginalWidth;
        mOriginalHeight = src.mOriginalHeight;

    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so empty text becomes null. Orientation
     * is NOTUSED, alignment is 0, and the size comes from the medium width and height. Each
     * default region is rebuilt from its crop rect, and a null default list gives a null mRoi.
     */
    public static FlipImageInfo fromAlbumImage(AlbumImage image, String id)
    {
        return new FlipImageInfo(
                id,
                !TextUtils.isEmpty(image.getImageText()) ? image.getImageText() : null,
                image.getImageName(),
                image.getUniqueId(),
                new FlipImageCropPosition(),
                ExifOrientation.NOTUSED,
                0f,
                image.getRoiDefault() != null ? image.getRoiDefault().stream().map(c -> new FlipImageCropPosition(c.getCropRect())).collect(Collectors.toCollection(ArrayList::new)) : null,
                image.getImageMediumWidth(),
                image.getImageMediumHeight());
    }

    /**
     * Unlike fromAlbumImage, this copies the text unchanged, so an empty string stays empty. It
     * also uses JPEG_NORMAL orientation and takes the size from the image's own width and height.
     */
    public FlipImageInfo(Image image)
    {
        mId = image.getImageId();
        mText = image.getImageText();
        mUniqueId = image.getUniqueId();
        mSource = image.getImageName();
        mOrientation = ExifOrientation.JPEG_NORMAL;
        mAlignment = 0;
        mCropPosition  = new FlipImageCropPosition();

        // Each CropPosition is wrapped in a new FlipImageCropPosition; a null list leaves mRoi
        // null.
        ArrayList<CropPosition> roi = image.getRoiList();
        if(roi != null)
        {
            mRoi = new ArrayList<>();
            for(CropPosition src : roi)
            {
                mRoi .add(new FlipImageCropPosition(src));
            }
        }

        mOriginalWidth = image.getImageWidth();
        mOriginalHeight = image.getImageHeight();
    }

    @Override
    public FlipImageInfo clone()
    {
        return new FlipImageInfo(this);
    }

    public float getAlignment()
    {
        return mAlignment;
    }

    public FlipImageCropPosition getCropPosition()
    {
        return mCropPosition;
    }

    /**
     * Compares all ten fields in turn. Alignment uses float !=, so 0.0f and -0.0f count as equal
     * and NaN never equals itself.
     */
    @Override
    public boolean equals(Object any)
    {
        if(this == any)
        {
            return  true;
        }

        if(!(any instanceof FlipImageInfo))
        {
            return false;
        }

        FlipImageInfo other = (FlipImageInfo) any;

        if(!Objects.equals(mId,other.mId))
        {
            return false;
        }

        if(!Objects.equals(mText,other.mText))
        {
            return false;
        }

        // Gives the same result as comparing the two ints with ==.
        if(!Integer.valueOf(mUniqueId).equals(other.mUniqueId))
        {
            return false;
        }

        if(!Objects.equals(mSource,other.mSource))
        {
            return false;
        }
        if(!Objects.equals(mCropPosition,other.mCropPosition))
        {
            return false;
        }
        if(mOrientation != other.mOrientation)
        {
            return false;
        }
        if(mAlignment != other.mAlignment)
        {
            return false;
        }
        // For two lists this falls back to List.equals, which compares elements pairwise in order;
        // two null lists are equal.
        if(!Objects.deepEquals(mRoi,other.mRoi))
        {
            return false;
        }
        if(mOriginalWidth != other.mOriginalWidth)
        {
            return false;
        }
        if(mOriginalHeight != other.mOriginalHeight)
        {
            return false;
        }
        return true;

    }

    public String getId()
    {
        return mId;
    }

    public int getUniqueId()
    {
        return mUniqueId;
    }

    public ExifOrientation getOrientation()
    {
        return mOrientation;
    }

    public int getOriginalHeight()
    {
        return mOriginalHeight;
    }

    public int getOriginalWidth()
    {
        return mOriginalWidth;
    }

    /**
     * Returns the live list, so changes made through it alter this object.
     */
    public ArrayList<FlipImageCropPosition> getRoi()
    {
        return mRoi;
    }

    public String getSource()
    {
        return mSource;
    }

    public String getText()
    {
        return mText;
    }

    public void setAlignment(float alignment)
    {
        mAlignment  = alignment;
    }

    public void setId(String id)
    {
        mId = id;
    }
}
