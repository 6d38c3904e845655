/*
 * Maps TIFF BYTE fields, one byte per element, to Java values: getValue returns a boxed Byte when
 * the field holds exactly one element and the raw array otherwise. writeData accepts a Byte or a
 * byte array, returning the given array itself without appending anything, and rejects every other
 * type.
 */
package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;

import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

public class ByteType extends FieldType {

    public ByteType(int type, String name) {
        super(type, name, 1);
    }


    @Override
    public Object getValue(TiffField entry) {
        byte[] data = entry.getByteArrayValue();
        if (entry.getCount() == 1) {
            return data[0];
        }
        return data;
    }


    @Override
    public byte[] writeData(Object object, ByteOrder order) throws ImageWriteException {
        if (object instanceof Byte) {
            return new byte[]{(byte) object};
        } else if (object instanceof byte[]) {
            return (byte[]) object;
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
