/*
 * Mutable pair of encoded bytes and a name; cropImageAsync leaves the name null unless usePng is
 * true.
 */
package app.image;

public class EncodedImage {
    public byte[] data;
    public String name;

    public EncodedImage(byte[] data, String name) {
        this.data = data;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }
}
