/*
 * Picks a writer for the requested barcode format, adapts library writers to the Encoder
 * interface, and forwards every argument to it unchanged. Each call builds a fresh writer, so
 * nothing is kept between calls. A format with no case here is logged and yields null instead of
 * an exception, so callers must check the result.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.oned.Code128Writer;

import java.util.Map;

import app.barcode.AztecWriter;
import com.google.zxing.common.BitMatrix;
import barcode.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import barcode.pdf417.Pdf417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import util.DebugLog;

public final class MultiFormatEncoder implements Encoder {
    @Override
    public BitMatrix encode(String contents,
                            BarcodeFormat format,
                            int width,
                            int height,
                            Map<EncodeHintType, ?> hints) throws WriterException {

        // Encoder has a single abstract method, so a method reference to a library writer's encode
        // with the same parameters and exception fits it directly.
        Encoder writer;
        switch (format) {
            case EAN_8:
                writer = new EAN8Writer()::encode;
                break;
            case UPC_E:
                writer = new UPCEWriter()::encode;
                break;
            case EAN_13:
                writer = new EAN13Writer()::encode;
                break;
            case UPC_A:
                writer = new UPCAWriter()::encode;
                break;
            case QR_CODE:
                writer = new QRCodeWriter()::encode;
                break;
            case CODE_39:
                writer = new Code39Writer()::encode;
                break;
            case CODE_93:
                writer = new Code93Writer()::encode;
                break;
            case CODE_128:
                writer = new Code128Writer()::encode;
                break;
            case ITF:
                writer = new ITFWriter()::encode;
                break;
            case PDF_417:
                // Pdf417Writer, and below it DataMatrixWriter and AztecWriter, are assigned as
                // they are, so these classes implement Encoder themselves.
                writer = new Pdf417Writer();
                break;
            case CODABAR:
                writer = new CodaBarWriter()::encode;
                break;
            case DATA_MATRIX:
                writer = new DataMatrixWriter();
                break;
            case AZTEC:
                writer = new AztecWriter();
                break;
            // Reached for any BarcodeFormat constant not listed above; the caller sees only null,
            // and the reason appears only in the debug log.
            default:
                DebugLog.log("No encoder available for format " + format);
                return null;
        }
        return writer.encode(contents, format, width, height, hints);
    }
}
