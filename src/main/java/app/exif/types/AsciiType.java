/*
 * Converts TIFF ASCII field bytes to and from Java strings, treating each NUL byte as the end of
 * one string and decoding and encoding the text as UTF-8. getValue splits the raw bytes into one
 * String or an array of Strings. writeData turns a byte array, a String or a String array into
 * NUL-terminated bytes. Each value is one byte wide, so the byte order passed in does not change
 * the output.
 */
package app.exif.types;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.imaging.ImageWriteException;

import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

public class AsciiType extends FieldType {

    public AsciiType(int type, String name) {
        super(type, name, 1);
    }


    @Override
    public Object getValue(TiffField entry) {
        var data = entry.getByteArrayValue();
        // Counts strings as one plus every NUL except the last byte, so a final terminator adds no
        // slot: "ab\0cd\0" has a NUL at index 2, giving count 2, and splits into {"ab", "cd"},
        // while "ab\0" gives count 1 and returns the plain String "ab".
        int count = 1;
        for (int i = 0; i < data.length - 1; i++) {
            if (0 == data[i]) {
                count++;
            }
        }
        var strings = new String[count];
        // Preset so that an empty byte array, where neither loop runs, still returns the empty
        // string.
        strings[0] = "";
        int prev = 0;
        int index = 0;
        for (int i = 0; i < data.length; i++) {
            if (0 == data[i]) {
                strings[index] = new String(data, prev, i - prev, StandardCharsets.UTF_8);
                index++;
                prev = i + 1;
            }
        }
        // Text after the last NUL, or text with no NUL at all, becomes the final string.
        if (prev < data.length) {
            strings[index] = new String(data, prev, data.length - prev, StandardCharsets.UTF_8);
        }
        if (count == 1) {
            return strings[0];
        } else {
            return strings;
        }
    }


    @Override
    public byte[] writeData(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof byte[]) {
            // append the NUL terminator
            byte[] raw = (byte[]) object;
            byte[] encoded = new byte[raw.length + 1];
            System.arraycopy(raw, 0, encoded, 0, raw.length);
            encoded[encoded.length - 1] = 0;
            return encoded;
        } else if (object instanceof String) {
            byte[] raw = ((String) object).getBytes(StandardCharsets.UTF_8);
            byte[] encoded = new byte[raw.length + 1];
            System.arraycopy(raw, 0, encoded, 0, raw.length);
            encoded[encoded.length - 1] = 0;
            return encoded;
        } else if (object instanceof String[]) {
            int count = 0;
            for (String s : (String[]) object) {
                count += s.getBytes(StandardCharsets.UTF_8).length + 1;
            }
            byte[] data = new byte[count];
            // Each string's bytes are copied and pos then skips one extra byte, which stays zero
            // from the array allocation and so forms that string's NUL terminator.
            int pos = 0;
            for (String s : (String[]) object) {
                byte[] raw = s.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(raw, 0, data, pos, raw.length);
                pos += raw.length + 1;
            }
            return data;
        } else {
            throw new ImageWriteException("Unknown data type: " + object);
        }
    }

}
