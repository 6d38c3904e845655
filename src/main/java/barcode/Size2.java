/*
 * Holds a mutable width and height pair that compares, hashes and prints by both values, for
 * example as "2x3".
 */
package barcode;

public final class Size2 {
    public int width;
    public int height;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Size2) {
            Size2 that = (Size2) other;
            return this.width == that.width && this.height == that.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For 2x3 this gives 2*32713+3 = 65429; changing a field after the object is used as a
        // hash key loses the entry.
        return width * 32713 + height;
    }

    @Override
    public String toString() {
        return width +"x"+height;
    }
}
