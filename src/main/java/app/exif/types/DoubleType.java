/*
 * Reads and writes TIFF DOUBLE fields of eight bytes per element through the commons-imaging
 * ByteConversions helpers, honouring the entry's byte order on read and the requested order on
 * write. A count of one yields a single Double, and any other count yields a double array.
 */
package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

public class DoubleType extends FieldType {

    public DoubleType(int type, String name) {
        super(type, name, 8);
    }


    @Override
    public Object getValue(TiffField entry) {
        var data = entry.getByteArrayValue();
        if (entry.getCount() == 1) {
            return ByteConversions.toDouble(data, entry.getByteOrder());
        } else {
            return ByteConversions.toDoubles(data, entry.getByteOrder());
        }
    }


    /**
     * Accepts a boxed Double, a primitive array or a boxed array; the boxed array is first unboxed
     * element by element, so every element must be non-null. Any other type raises
     * ImageWriteException.
     */
    @Override
    public byte[] writeData(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Double) {
            return ByteConversions.toBytes((Double) object, order);
        } else if (object instanceof double[]) {
            return ByteConversions.toBytes((double[]) object, order);
        } else if (object instanceof Double[]) {
            Double[] boxed = (Double[]) object;
            var values = new double[boxed.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = boxed[i];
            }
            return ByteConversions.toBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
