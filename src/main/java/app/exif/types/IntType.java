/*
 * Reads and writes four-byte integer TIFF fields. getValue decodes the entry's bytes in the
 * entry's byte order, producing a single int for a count of one and an int array otherwise.
 * writeData encodes an Integer, an int array or an Integer array in the requested order.
 */
package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

public class IntType extends FieldType {

    public IntType(int type, String name) {
        super(type, name, 4);
    }


    @Override
    public Object getValue(TiffField entry) {
        var data = entry.getByteArrayValue();
        if (entry.getCount() == 1) {
            // a single value
            return ByteConversions.toInt(data, entry.getByteOrder());
        } else {
            return ByteConversions.toInts(data, entry.getByteOrder());
        }
    }


    @Override
    public byte[] writeData(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Integer) {
            return ByteConversions.toBytes((Integer) object, order);
        } else if (object instanceof int[]) {
            return ByteConversions.toBytes((int[]) object, order);
        } else if (object instanceof Integer[]) {
            // Boxed arrays are unboxed into a primitive array so the int[] conversion can be
            // reused; a null element would fail at unboxing.
            var boxed = (Integer[]) object;
            var values = new int[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteConversions.toBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
