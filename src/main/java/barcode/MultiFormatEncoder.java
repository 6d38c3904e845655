package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.oned.Code128Writer;

import java.util.Map;

import app.barcode.AztecWriter;
import common.BitMatrix;
import barcode.datamatrix.DataMatrixWriter;
import oned.CodaBarWriter;
import oned.Code39Writer;
import oned.Code93Writer;
import oned.EAN13Writer;
import oned.EAN8Writer;
import oned.ITFWriter;
import oned.UPCAWriter;
import oned.UPCEWriter;
import pdf417.PDF417Writer;
import qrcode.QRCodeWriter;
import util.DebugLog;

/**
 * Builds a fresh writer on every call, so no writer state is shared between calls or threads
 * through this class.
 */
public final class MultiFormatEncoder implements Encoder {
    @Override
    public BitMatrix encode(String contents,
                            BarcodeFormat format,
                            int width,
                            int height,
                            Map<EncodeHintType, ?> hints) throws WriterException {

        Encoder writer;
        // The same format value is handed on to the chosen writer, so each case must pair a format
        // with the writer for that format.
        switch (format) {
            case EAN_8:
                writer = new EAN8Writer();
                break;
            case UPC_E:
                writer = new UPCEWriter();
                break;
            case EAN_13:
                writer = new EAN13Writer();
                break;
            case UPC_A:
                writer = new UPCAWriter();
                break;
            case QR_CODE:
                writer = new QRCodeWriter();
                break;
            case CODE_39:
                writer = new Code39Writer();
                break;
            case CODE_93:
                writer = new Code93Writer();
                break;
            case CODE_128:
                writer = new Code128Writer();
                break;
            case ITF:
                writer = new ITFWriter();
                break;
            case PDF_417:
                writer = new PDF417Writer();
                break;
            case CODABAR:
                writer = new CodaBarWriter();
                break;
            case DATA_MATRIX:
                writer = new DataMatrixWriter();
                break;
            case AZTEC:
                writer = new AztecWriter();
                break;
            // Formats without a case return null instead of throwing, so callers must check the
            // result before using it.
            default:
                DebugLog.log("No encoder available for format " + format);
                return null;
        }
        // A WriterException from the chosen writer reaches the caller unchanged.
        return writer.encode(contents, format, width, height, hints);
    }
}
