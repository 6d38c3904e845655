package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import app.io.bytes.ByteCodec;
import tiff.TagEntry;

public class ShortType extends TagType {

    public ShortType(int type, String name) {
        super(type, name, 2);
    }


    /**
     * A count of 1 yields a Short and any other count a short array, so callers must handle both
     * shapes.
     */
    @Override
    public Object decode(TagEntry entry) {
        var data = entry.getData();
        if (entry.getCount() == 1) {
            return ByteCodec.toShort(data, entry.getByteOrder());
        } else {
            return ByteCodec.toShorts(data, entry.getByteOrder());
        }
    }


    @Override
    public byte[] encode(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Short) {
            return ByteCodec.shortToBytes((Short) object, order);
        } else if (object instanceof short[]) {
            return ByteCodec.shortsToBytes((short[]) object, order);
        } else if (object instanceof Short[]) {
            // Boxed arrays are unboxed first, so a null element throws NullPointerException.
            var boxed = (Short[]) object;
            var values = new short[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteCodec.shortsToBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
