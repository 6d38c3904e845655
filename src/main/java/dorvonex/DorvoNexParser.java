/*
 * Image parser that reports the DCX entry of the image-format enumeration as its only accepted
 * type, together with that entry's extensions, and reads data little-endian.
 */
package dorvonex;

import imageparser.BaseImageParser;
import imageparser.ImageFormatInfo;

import java.io.IOException;
import java.nio.ByteOrder;

import imagedata.ImageDetails;

import bytesource.ImageByteSource;

import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageReadException;

import dcxparams.DcxParameters;

public class DorvoNexParser extends BaseImageParser<DcxParameters> {
    public static final String FORMAT_NAME = ImageFormats.DCX.e();

    public static final String[] EXTENSIONS = ImageFormats.DCX.f();

    /**
     * Sets little-endian byte order on the base parser at construction, before any read.
     */
    public DorvoNexParser() {
        super.setByteOrder(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public String[] getAcceptedExtensions() {
        return EXTENSIONS;
    }

    @Override
    public ImageFormatInfo[] getAcceptedTypes() {
        // A new array is built on each call, so changes a caller makes to it are not seen
        // elsewhere.
        return new ImageFormatInfo[]{
                ImageFormats.DCX
        };
    }

    @Override
    public ImageDetails getImageDetails(
                                                 ImageByteSource byteSource, DcxParameters params)
            throws ImageReadException, IOException {
        return null;
    }
}
