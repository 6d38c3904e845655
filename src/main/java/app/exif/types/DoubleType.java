package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import app.io.bytes.ByteCodec;
import tiff.TagEntry;

public class DoubleType extends TagType {

    public DoubleType(int type, String name) {
        super(type, name, 8);
    }


    /**
     * A count of 1 yields a Double and any other count a double array, so callers must handle both
     * shapes.
     */
    @Override
    public Object decode(TagEntry entry) {
        var data = entry.getData();
        if (entry.getCount() == 1) {
            return ByteCodec.toDouble(data, entry.getByteOrder());
        } else {
            return ByteCodec.toDoubles(data, entry.getByteOrder());
        }
    }


    @Override
    public byte[] encode(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Double) {
            return ByteCodec.doubleToBytes((Double) object, order);
        } else if (object instanceof double[]) {
            return ByteCodec.doublesToBytes((double[]) object, order);
        } else if (object instanceof Double[]) {
            // Boxed arrays are unboxed first, so a null element throws NullPointerException.
            Double[] boxed = (Double[]) object;
            var values = new double[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteCodec.doublesToBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
