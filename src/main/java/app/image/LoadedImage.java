package app.image;

/**
 * An image as loaded from a file or the network: its encoded bytes, its pixel size and the
 * rotation read from its EXIF data.
 */
public class LoadedImage {
    public byte[] data;
    public Size2 size;
    public float rotation;

    public LoadedImage(final byte[] data, final Size2 size, final float rotation) {
        this.data = data;
        this.size = size;
        this.rotation = rotation;
    }

    public byte[] getBytes() {
        return data;
    }

    public Size2 getSize() {
        return size;
    }

    public float getRotation() {
        return rotation;
    }
}
