/*
 * Wraps a private copy of a byte array and compares, hashes and writes it by its contents.
 */
package app.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ByteSequence {
    public final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        // Cloning keeps later changes to the caller's array from showing here. A null array throws
        // NullPointerException.
        this.bytes = bytes.clone();
    }

    public boolean contentEquals(byte[] bytes) {
        return Arrays.equals(this.bytes, bytes);
    }

    public byte byteAt(int index) {
        return bytes[index];
    }

    public int length() {
        return bytes.length;
    }

    public void writeTo(OutputStream stream) throws IOException {
        for (byte b : bytes) {
            // Each byte is written in its own call, so a counting stream such as
            // EndianOutputStream adds one per byte.
            stream.write(b);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof ByteSequence)) return false;
        // Equality and hashCode both follow the array contents, so sequences built from equal
        // arrays match as map keys.
        return (contentEquals(((ByteSequence) o).bytes));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

}
