/*
 * Immutable width and height pair. Gson maps the fields to the JSON keys Width and Height, and
 * toString prints both values.
 */
package app.image;

import androidx.annotation.NonNull;

public final class Size2 {
    @com.google.gson.annotations.SerializedName("Width")
    private final int width;
    @com.google.gson.annotations.SerializedName("Height")
    private final int height;

    public Size2(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Builds a Size2 whose width and height are both the given size.
     */
    public static Size2 square(final int size) {
        return new Size2(size, size);
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @NonNull
    @Override
    public String toString() {
        return "{ mWidth: " + width + " mHeight: " + height + "}";
    }
}
