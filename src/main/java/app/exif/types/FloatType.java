/*
 * Reads and writes TIFF FLOAT fields of four bytes per element, using the entry's own byte order
 * when decoding and the caller's order when encoding. A count of one returns a single Float and
 * larger counts return a float array.
 */
package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

public class FloatType extends FieldType {

    public FloatType(int type, String name) {
        super(type, name, 4);
    }


    @Override
    public Object getValue(TiffField entry) {
        var data = entry.getByteArrayValue();
        if (entry.getCount() == 1) {
            return ByteConversions.toFloat(data, entry.getByteOrder());
        } else {
            return ByteConversions.toFloats(data, entry.getByteOrder());
        }
    }


    /**
     * Handles Float, float[] and Float[]; the boxed array is copied into a primitive one before
     * encoding, which requires non-null elements, and other types are refused with
     * ImageWriteException.
     */
    @Override
    public byte[] writeData(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Float) {
            return ByteConversions.toBytes((Float) object, order);
        } else if (object instanceof float[]) {
            return ByteConversions.toBytes((float[]) object, order);
        } else if (object instanceof Float[]) {
            var boxed = (Float[]) object;
            var values = new float[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteConversions.toBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
