package il.co.eltevik.protocol.groupa;

import java.io.Serializable;

/**
 * One default region of interest of an album image; the rect may be absent.
 */
public class ImageCrop implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Position and size as fractions of the image, 0 to 1.
     */
    public static class CropRect implements Serializable {
        private static final long serialVersionUID = 1L;

        @com.google.gson.annotations.SerializedName("x")
        private double cropX;

        @com.google.gson.annotations.SerializedName("y")
        private double cropY;

        @com.google.gson.annotations.SerializedName("width")
        private double cropWidth;

        @com.google.gson.annotations.SerializedName("height")
        private double cropHeight;

        public double getCropX() {
            return cropX;
        }

        public double getCropY() {
            return cropY;
        }

        public double getCropWidth() {
            return cropWidth;
        }

        public double getCropHeight() {
            return cropHeight;
        }
    }

    @com.google.gson.annotations.SerializedName("rect")
    private CropRect cropRect;

    public CropRect getCropRect() {
        return cropRect;
    }
}
