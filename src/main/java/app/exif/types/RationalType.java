package app.exif.types;

import java.nio.ByteOrder;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.RationalNumber;

import app.io.bytes.ByteCodec;
import tiff.TagEntry;

/**
 * Tag type for rational values
 */
public class RationalType extends TagType {

    public RationalType(int type, String name) {
        super(type, name, 8);
    }


    @Override
    public Object decode(TagEntry entry) {
        var data = entry.getData();
        // One class serves both rational tag types: every entry type other than
        // EXIF_TYPE_SRATIONAL is read as unsigned.
        var unsigned = entry.getType() != TagType.EXIF_TYPE_SRATIONAL;
        // A count of 1 yields a single RationalNumber; any other count yields an array.
        if (entry.getCount() == 1) {
            return ByteCodec.toRational(data, entry.getByteOrder(), unsigned);
        } else {
            return ByteCodec.toRationals(data, entry.getByteOrder(), unsigned);
        }
    }


    @Override
    public byte[] encode(Object object, ByteOrder order) throws ImageWriteException {
        // These checks must stay ahead of the Number checks. RationalNumber is itself a Number,
        // and RationalNumber[] is a Number[], so reordering would round exact fractions through
        // double.
        if (object instanceof RationalNumber) {
            return ByteCodec.rationalToBytes((RationalNumber) object, order);
        } else if (object instanceof RationalNumber[]) {
            return ByteCodec.rationalsToBytes((RationalNumber[]) object, order);
        } else if (object instanceof Number) {
            return ByteCodec.rationalToBytes(RationalNumber.valueOf(((Number) object).doubleValue()), order);
        } else if (object instanceof Number[]) {
            var boxed = (Number[]) object;
            var values = new RationalNumber[boxed.length];
            for (int i = 0; i < boxed.length; i++) {
                // A null element throws NullPointerException.
                values[i] = RationalNumber.valueOf(boxed[i].doubleValue());
            }
            return ByteCodec.rationalsToBytes(values, order);
        } else if (object instanceof double[]) {
            var boxed = (double[]) object;
            var values = new RationalNumber[boxed.length];
            for (int i = 0; i < boxed.length; i++) {
                values[i] = RationalNumber.valueOf(boxed[i]);
            }
            return ByteCodec.rationalsToBytes(values, order);
        } else {
            throw new ImageWriteException("Invalid data", object);
        }
    }

}
