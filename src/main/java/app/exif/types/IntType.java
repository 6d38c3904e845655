package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import app.io.bytes.ByteCodec;
import tiff.TagEntry;

public class IntType extends TagType {

    public IntType(int type, String name) {
        super(type, name, 4);
    }


    /**
     * A count of 1 yields an Integer and any other count an int array, so callers must handle both
     * shapes.
     */
    @Override
    public Object decode(TagEntry entry) {
        var data = entry.getData();
        if (entry.getCount() == 1) {
            // a single value
            return ByteCodec.toInt(data, entry.getByteOrder());
        } else {
            int[] v = ByteCodec.toInts(data, entry.getByteOrder());
            return v;
        }
    }


    @Override
    public byte[] encode(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Integer) {
            return ByteCodec.intToBytes((Integer) object, order);
        } else if (object instanceof int[]) {
            return ByteCodec.intsToBytes((int[]) object, order);
        } else if (object instanceof Integer[]) {
            // Boxed arrays are unboxed first, so a null element throws NullPointerException.
            var boxed = (Integer[]) object;
            var values = new int[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteCodec.intsToBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
