package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import app.io.bytes.ByteCodec;
import tiff.TagEntry;

public class FloatType extends TagType {

    public FloatType(int type, String name) {
        super(type, name, 4);
    }


    /**
     * A count of 1 yields a Float and any other count a float array, so callers must handle both
     * shapes.
     */
    @Override
    public Object decode(TagEntry entry) {
        var data = entry.getData();
        if (entry.getCount() == 1) {
            return ByteCodec.toFloat(data, entry.getByteOrder());
        } else {
            return ByteCodec.toFloats(data, entry.getByteOrder());
        }
    }


    @Override
    public byte[] encode(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Float) {
            return ByteCodec.floatToBytes((Float) object, order);
        } else if (object instanceof float[]) {
            return ByteCodec.floatsToBytes((float[]) object, order);
        } else if (object instanceof Float[]) {
            // Boxed arrays are unboxed first, so a null element throws NullPointerException.
            var boxed = (Float[]) object;
            var values = new float[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteCodec.floatsToBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
