/*
 * Renders a PDF417 barcode into a ZXing BitMatrix that fits a requested width and height. encode
 * reads the hints into a PDF417 encoder, a margin and an error-correction level, and hands them to
 * generate. generate builds the symbol, rotates it when needed and picks one integer scale.
 * toBitMatrix then copies the byte grid into a BitMatrix with a margin on every side, and rotate
 * turns the grid a quarter turn when the orientation has to change.
 */
package barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.Compaction;

import java.nio.charset.Charset;
import java.util.Map;

import barcode.Encoder;

import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import util.DebugLog;

import com.google.zxing.common.BitMatrix;

public final class Pdf417Writer implements Encoder {

	/**
	 * Expects a non-empty rectangular grid in which 1 marks a dark module; any other byte stays
	 * light. Width and height each grow by 2*margin, so a 3x5 grid with margin 2 gives a matrix 9
	 * wide and 7 tall.
	 */
	public static BitMatrix toBitMatrix(byte[][] matrix, final int margin) {
		final int height = matrix.length + 2 * margin;
		final int width = matrix[0].length + 2 * margin;

		final BitMatrix output = new BitMatrix(width, height);
		output.clear();

		// rows are written from the bottom of the output upwards
		int topPadding = output.getHeight() - margin - 1;
		// In the 3x5 example the input rows land at y = 4, 3 and 2, so the last input row sits
		// just inside the top margin and the first just inside the bottom one.
		for (final byte[] input : matrix) {
			for (int inputX = 0, outputX = margin; inputX < matrix[0].length; inputX++, outputX++) {
				if (input[inputX] == 1) {
					output.set(outputX, topPadding);
				}
			}
			topPadding--;
		}
		return output;
	}

	public static BitMatrix generate(PDF417 enc, String contents, int errorCorrectionLevel,
	                                 int width, int height, int margin) throws WriterException {
		enc.generateBarcodeLogic(contents, errorCorrectionLevel);
		// Scaling by 1 across and 4 down gives a first copy of the symbol that decides rotation
		// and scale; it is also the result when no larger scale fits.
		byte[][] originalScale = enc.getBarcodeMatrix().getScaledMatrix(1, 4);
		boolean rotated = false;
		// rotate when the requested orientation differs from the barcode's
		if ((height > width) != (originalScale[0].length < originalScale.length)) {
			originalScale = rotate(originalScale);
			rotated = true;
		}

		// These are integer divisions of the requested size, and the margin is added afterwards,
		// outside it. A grid 100 wide and 40 tall asked to fit 350x200 gives scaleX 3, scaleY 5
		// and scale 3.
		int scaleX = width / originalScale[0].length;
		int scaleY = height / originalScale.length;

		int scale = Math.min(scaleX, scaleY);

		// A scale of 0 or 1 keeps the 1x4 grid. Any larger scale regenerates the symbol at scale
		// by 4*scale, which keeps the 4:1 module shape, and rotates it again if the first copy was
		// rotated.
		if (scale > 1) {
			byte[][] scaledMatrix =
					enc.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
			if (rotated) {
				scaledMatrix = rotate(scaledMatrix);
			}
			return toBitMatrix(scaledMatrix, margin);
		}

		return toBitMatrix(originalScale, margin);
	}

	/**
	 * Rotates a quarter turn clockwise: input row i becomes output column height-1-i. A 2x3 grid
	 * becomes 3x2, and [0][0] moves to [0][1].
	 */
	public static byte[][] rotate(byte[][] array) {
		int length = array[0].length;
		int height = array.length;
		byte[][] output = new byte[length][height];

		for (int i = 0; i < height; i++) {
			int column = height - i - 1;
			for (int j = 0; j < length; j++) {
				output[j][column] = array[i][j];
			}
		}

		return output;
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
		// Any other format gives null rather than an exception, so callers have to check the
		// result.
		if (format != BarcodeFormat.PDF_417) {
			DebugLog.log("Can only encode PDF_417, but got " + format);
			return null;
		}

		PDF417 encoder = new PDF417();
		// These defaults hold unless a hint overrides them: a margin of 30 units and
		// error-correction level 2.
		int margin = 30;
		int errorCorrectionLevel = 2;
		if (hints != null) {
			// Hint values are read through toString, so typed values and strings both work. An
			// unknown compaction name, a non-numeric margin or level, or an unknown charset makes
			// the matching parse call throw.
			if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
				encoder.setCompact(Boolean.valueOf(hints.get(
						EncodeHintType.PDF417_COMPACT).toString()));
			}
			if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
				encoder.setCompaction(Compaction.valueOf(hints.get(
						EncodeHintType.PDF417_COMPACTION).toString()));
			}
			if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
				final Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
				encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
			}
			if (hints.containsKey(EncodeHintType.MARGIN)) {
				margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
			}
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				errorCorrectionLevel = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
				encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
			}
		}
		return generate(encoder, contents, errorCorrectionLevel, width, height, margin);
	}
}
