package app.image;

/**
 * An image as loaded from a file or the network: its encoded bytes, its pixel size and the
 * rotation read from its EXIF data (kept under the name scale; resizeImage reads it back through
 * getScale).
 */
public class LoadedImage {
    public byte[] data;
    public Size2 size;
    public float scale;

    public LoadedImage(final byte[] data, final Size2 size, final float scale) {
        this.data = data;
        this.size = size;
        this.scale = scale;
    }

    public byte[] getBytes() {
        return data;
    }

    public Size2 getSize() {
        return size;
    }

    public float getScale() {
        return scale;
    }
}
