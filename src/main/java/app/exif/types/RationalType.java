/*
 * Reads and writes TIFF rational fields, each element being eight bytes holding a numerator and a
 * denominator. getValue decodes one RationalNumber or an array of them. writeData accepts exact
 * rationals as well as plain numbers, and approximates the plain numbers as rationals.
 */
package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.RationalNumber;

import org.apache.commons.imaging.common.ByteConversions;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;

/**
 * Tag type for rational values
 */
public class RationalType extends FieldType {

    public RationalType(int type, String name) {
        super(type, name, 8);
    }


    @Override
    public Object getValue(TiffField entry) {
        var data = entry.getByteArrayValue();
        // Only an entry whose field type is SRATIONAL is decoded as signed; every other type,
        // including RATIONAL, is treated as unsigned.
        var unsigned = entry.getFieldType() != FieldType.SRATIONAL;
        if (entry.getCount() == 1) {
            return ByteConversions.toRational(data, entry.getByteOrder(), unsigned);
        } else {
            return ByteConversions.toRationals(data, entry.getByteOrder(), unsigned);
        }
    }


    @Override
    public byte[] writeData(Object object, ByteOrder order) throws ImageWriteException {
        // RationalNumber is itself a Number, and RationalNumber[] is a Number[], so these exact
        // branches must come before the Number branches; otherwise exact fractions would be
        // re-approximated through doubleValue.
        if (object instanceof RationalNumber) {
            return ByteConversions.toBytes((RationalNumber) object, order);
        } else if (object instanceof RationalNumber[]) {
            return ByteConversions.toBytes((RationalNumber[]) object, order);
        } else if (object instanceof Number) {
            return ByteConversions.toBytes(RationalNumber.valueOf(((Number) object).doubleValue()), order);
        } else if (object instanceof Number[]) {
            var boxed = (Number[]) object;
            var values = new RationalNumber[boxed.length];
            for (int i = 0; i < boxed.length; i++) {
                values[i] = RationalNumber.valueOf(boxed[i].doubleValue());
            }
            return ByteConversions.toBytes(values, order);
        } else if (object instanceof double[]) {
            var boxed = (double[]) object;
            var values = new RationalNumber[boxed.length];
            for (int i = 0; i < boxed.length; i++) {
                values[i] = RationalNumber.valueOf(boxed[i]);
            }
            return ByteConversions.toBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
