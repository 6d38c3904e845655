package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.Map;

import com.google.zxing.common.BitMatrix;

/**
 * Common signature for every format writer; MultiFormatEncoder picks one by format and passes all
 * five arguments through unchanged.
 */
public interface Encoder {
    /**
     * Encode target bar-code.
     *
     * @param contents The contents to encode in the bar code
     * @param format The barcode format to generate
     * @param width The preferred width in pixels
     * @param height The preferred height in pixels
     * @param hints Additional parameters to supply to the encoder
     * @return BitMatrix representing encoded bar-code image
     */
    BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException;

}
