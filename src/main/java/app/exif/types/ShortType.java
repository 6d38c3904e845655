/*
 * Reads and writes two-byte TIFF SHORT fields, decoding with the entry's byte order into a single
 * short for a count of one or a short array otherwise. On write it encodes a Short, a short array
 * or an unboxed copy of a Short array in the requested order, and rejects any other type.
 */
package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

public class ShortType extends FieldType {

    public ShortType(int type, String name) {
        super(type, name, 2);
    }


    @Override
    public Object getValue(TiffField entry) {
        var data = entry.getByteArrayValue();
        if (entry.getCount() == 1) {
            return ByteConversions.toShort(data, entry.getByteOrder());
        } else {
            return ByteConversions.toShorts(data, entry.getByteOrder());
        }
    }


    @Override
    public byte[] writeData(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Short) {
            return ByteConversions.toBytes((Short) object, order);
        } else if (object instanceof short[]) {
            return ByteConversions.toBytes((short[]) object, order);
        } else if (object instanceof Short[]) {
            var boxed = (Short[]) object;
            var values = new short[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteConversions.toBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
