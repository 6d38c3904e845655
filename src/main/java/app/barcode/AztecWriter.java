/*
 * Encodes text as an Aztec symbol and scales it into a bit matrix of the requested size. encode
 * starts from the library defaults, lets any charset, error-correction or layer hints replace
 * them, and passes the result to encodeAztec. encodeAztec turns the text into bytes, builds the
 * symbol with the library encoder, and hands it to renderMatrix to be scaled and centred.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.zxing.aztec.encoder.AztecCode;

import barcode.Encoder;

import com.google.zxing.common.BitMatrix;

import util.Failures;

import util.DebugLog;

/**
 * Renders an Aztec code as a {@link BitMatrix}.
 */
public final class AztecWriter implements Encoder {


    @Override
    public BitMatrix encode(String contents,
                         BarcodeFormat format,
                         int width,
                         int height,
                         Map<EncodeHintType, ?> hints) {

        // These library defaults apply when hints is null or lacks a key, and ISO-8859-1 decides
        // how contents becomes bytes.
        Charset charset = StandardCharsets.ISO_8859_1;
        int errorCodeWords = com.google.zxing.aztec.encoder.Encoder.DEFAULT_EC_PERCENT;
        int layers = com.google.zxing.aztec.encoder.Encoder.DEFAULT_AZTEC_LAYERS;
        if (hints != null) {
            EncodeHintType encodeCharSet = EncodeHintType.CHARACTER_SET;
            if (hints.containsKey(encodeCharSet)) {
                // The hint is read through toString, so either a Charset or its name works, and an
                // unknown name makes Charset.forName throw.
                charset = Charset.forName(hints.get(encodeCharSet).toString());
            }
            EncodeHintType desiredErrorCorrect = EncodeHintType.ERROR_CORRECTION;
            if (hints.containsKey(desiredErrorCorrect)) {
                // A value whose text is not an integer makes parseInt throw NumberFormatException,
                // and the layers hint below behaves the same way.
                errorCodeWords = Integer.parseInt((hints.get(desiredErrorCorrect)).toString());
            }
            EncodeHintType desiredLayers = EncodeHintType.AZTEC_LAYERS;
            if (hints.containsKey(desiredLayers)) {
                layers = Integer.parseInt((hints.get(desiredLayers)).toString());
            }
        }
        return encodeAztec(contents, format, width, height, charset, errorCodeWords, layers);
    }

    public static BitMatrix encodeAztec(String contents,
                                         BarcodeFormat format,
                                         int width,
                                         int height,
                                         Charset charset,
                                         int eccPercent, int layers) {
        if (format != BarcodeFormat.AZTEC) {
            DebugLog.log("Can only encode AZTEC, but got " + format);
            // Callers must handle a null result for any format other than AZTEC.
            return null;
        }
        AztecCode aztec = com.google.zxing.aztec.encoder.Encoder.encode(contents.getBytes(charset), eccPercent, layers);

        return renderMatrix(aztec, width, height);
    }


    public static BitMatrix renderMatrix(AztecCode input, int width, int height) {
        BitMatrix input_matrix = input.getMatrix();
        if (input_matrix != null) {
            int inputWidth = input_matrix.getWidth();
            int inputHeight = input_matrix.getHeight();
            // Scale lines proportionately between width and height
            int outputWidth = Math.max(width, inputWidth);
            // The output is never smaller than the symbol itself, so a request that is too small
            // still yields an image with one pixel per module.
            int outputHeight = Math.max(height, inputHeight);

            // This picks the largest whole scale that fits both axes and splits the slack as
            // padding: a 23x23 symbol in 100x80 gives multiple min(4,3)=3, leftPadding
            // (100-69)/2=15 and topPadding (80-69)/2=5.
            int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
            int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
            int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

            BitMatrix matrix = new BitMatrix(outputWidth, outputHeight);

            for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
                for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                    if (input_matrix.get(inputX, inputY)) {
                        // Each dark module becomes a square of multiple by multiple pixels, and
                        // light modules stay unset.
                        matrix.setRegion(outputX, outputY, multiple, multiple);
                    }
                }
            }
            return matrix;
        } else {
            // A null matrix goes to Failures.fail; if that returns, null is returned.
            Failures.fail();
        }
        return null;
    }

}
