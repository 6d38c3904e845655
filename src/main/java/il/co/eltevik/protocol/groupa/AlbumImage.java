/*
 * Describes one album image as read from JSON: ids, name, caption text, owner details, flags,
 * medium and original pixel sizes, default crop regions and detected faces. Every field is final
 * and set once by the constructor, so an instance changes only by building a new one, as
 * withImageText does. The nested Face type stores a face rectangle as four doubles and defines
 * value equality over them. The two lists are held and returned as given, so callers share them
 * with the instance.
 */
package il.co.eltevik.protocol.groupa;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import com.google.gson.annotations.SerializedName;

public class AlbumImage {

    @SerializedName("image_id")
    private final String imageId;

    @SerializedName("image_name")
    private final String imageName;

    @SerializedName("image_text")
    private final String imageText;

    /**
     * Read from the "uniqueId" JSON key as an int, separate from the string imageId above.
     */
    @SerializedName("uniqueId")
    private final int uniqueId;

    @SerializedName("imageMediumWidth")
    private final int imageMediumWidth;

    @SerializedName("isMaster")
    private final boolean master;

    @SerializedName("isOwner")
    private final boolean owner;

    @SerializedName("isPostCardEnabled")
    private final boolean postCardEnabled;

    @SerializedName("ownername")
    private final String ownerName;

    @SerializedName("isStack")
    private final boolean stack;

    @SerializedName("imageMediumHeight")
    private final int imageMediumHeight;

    @SerializedName("imageOriginalWidth")
    private final int imageOriginalWidth;

    @SerializedName("imageOriginalHeight")
    private final int imageOriginalHeight;

    /**
     * Kept as the exact list passed in or deserialized; neither the constructor nor getRoiDefault
     * copies it.
     */
    @SerializedName("roiDefault")
    private final ArrayList<ImageCrop> roiDefault;

    @SerializedName("facesVision")
    private final ArrayList<Face> facesVision;


    /**
     * A face rectangle given by x, y, width and height as doubles; final fields make each
     * instance, including the shared EMPTY, unchangeable after construction.
     */
    public static class Face implements Serializable {
        public static final long serialVersionUID = 1;
        /**
         * A zero-origin, zero-size face that callers can share; it equals any other Face whose
         * four values are all 0.0 or -0.0.
         */
        public static final Face EMPTY = new Face(0, 0, 0, 0);

        @SerializedName("m_x")
        private final double mX;
        @SerializedName("m_y")
        private final double mY;
        @SerializedName("m_width")
        private final double mWidth;
        @SerializedName("m_height")
        private final double mHeight;

        public Face(double mX, double mY, double mWidth, double mHeight) {
            this.mX = mX;
            this.mY = mY;
            this.mWidth = mWidth;
            this.mHeight = mHeight;
        }

        public double getHeight() {
            return mHeight;
        }

        public double getWidth() {
            return mWidth;
        }

        public double getX() {
            return mX;
        }

        public double getY() {
            return mY;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Face)) {
                return false;
            }
            // Each of the four values must match exactly with ==; no tolerance is applied, so 1.0
            // and 1.0000001 differ.
            Face other = (Face) obj;
            if (mX != other.mX) {
                return false;
            }
            if (mY != other.mY) {
                return false;
            }
            if (mWidth != other.mWidth) {
                return false;
            }
            if (mHeight != other.mHeight) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Adding 0.0 maps -0.0 to 0.0, which equals treats as the same value.
            return Arrays.hashCode(new double[]{mX + 0.0, mY + 0.0, mWidth + 0.0, mHeight + 0.0});
        }

        @Override
        public @NonNull
        String toString() {
            return "{ mX:" + mX + " mY:" + mY + " mWidth:" + mWidth + " mHeight:" + mHeight + " }";
        }
    }

    /**
     * Stores every argument as given, with no checks; the two lists are kept by reference, not
     * copied.
     */
    public AlbumImage(int uniqueId,
                      String imageId,
                      String imageName,
                      String imageText,
                      String ownerName,
                      boolean owner,
                      boolean master,
                      boolean postCardEnabled,
                      boolean stack,
                      int imageMediumWidth,
                      int imageMediumHeight,
                      int imageOriginalWidth,
                      int imageOriginalHeight,
                      ArrayList<ImageCrop> roiDefault,
                      ArrayList<Face> facesVision) {
        this.uniqueId = uniqueId;
        this.imageId = imageId;
        this.imageName = imageName;
        this.imageText = imageText;
        this.ownerName = ownerName;
        this.owner = owner;
        this.master = master;
        this.postCardEnabled = postCardEnabled;
        this.stack = stack;
        this.imageMediumWidth = imageMediumWidth;
        this.imageMediumHeight = imageMediumHeight;
        this.imageOriginalWidth = imageOriginalWidth;
        this.imageOriginalHeight = imageOriginalHeight;
        this.roiDefault = roiDefault;
        this.facesVision = facesVision;
    }


    /**
     * Returns a new AlbumImage that differs from this one only in imageText and leaves this
     * instance unchanged. The copy receives the same roiDefault and facesVision list objects, so
     * adding to one image's list also changes the other's.
     */
    public AlbumImage withImageText(String imageText) {
        return new AlbumImage(uniqueId, imageId, imageName, imageText, ownerName, owner, master, postCardEnabled,
                stack, imageMediumWidth, imageMediumHeight, imageOriginalWidth, imageOriginalHeight,
                roiDefault, facesVision);
    }

    /**
     * Returns the stored list itself, which is null if the constructor got null; changing it
     * changes this image.
     */
    public ArrayList<Face> getFacesVision() {
        return facesVision;
    }

    public int getImageMediumHeight() {
        return imageMediumHeight;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public int getImageOriginalHeight() {
        return imageOriginalHeight;
    }

    public int getImageOriginalWidth() {
        return imageOriginalWidth;
    }

    public String getImageText() {
        return imageText;
    }

    public int getUniqueId() { return uniqueId; }

    public int getImageMediumWidth() {
        return imageMediumWidth;
    }

    /**
     * Boolean flags use get-prefixed accessors; this one returns the value read from the
     * "isMaster" key.
     */
    public boolean getMaster() {
        return master;
    }

    public boolean getOwner() {
        return owner;
    }

    public boolean getPostCardEnabled() {
        return postCardEnabled;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public ArrayList<ImageCrop> getRoiDefault() {
        return roiDefault;
    }

    public boolean getStack() {
        return stack;
    }
}
