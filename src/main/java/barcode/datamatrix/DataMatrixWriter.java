/*
 * Encodes a string as a Data Matrix symbol with ZXing's encoder pieces: encode validates the
 * request, reads shape and size hints, converts the text to codewords, picks a symbol size, adds
 * ECC200 error correction and places the bits in the data area. buildSymbolMatrix then surrounds
 * each data region with its solid and alternating edge modules in a ByteMatrix, and scaleBitMatrix
 * enlarges that by a whole-number factor and centers it in the requested size. Empty contents, a
 * format other than DATA_MATRIX or negative dimensions make encode log and return null.
 */
package barcode.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.util.Map;

import barcode.Encoder;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;

import util.DebugLog;

/**
 * This object renders a Data Matrix code as a 2D bit matrix.
 */
public final class DataMatrixWriter implements Encoder {

  /**
   * Encodes the given contents as a DataMatrix barcode matrix.
   *
   * @param contents the string contents to encode
   * @param format the barcode format to generate
   * @param width the preferred width in pixels
   * @param height the preferred height in pixels
   * @param hints the hints to consider during encoding
   * @return the encoded matrix
   */
  @Override
  public BitMatrix encode( String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType,?> hints) {

    if (contents.isEmpty()) {
      DebugLog.log( "Found empty contents" );
      return null;
    }

    if (format != BarcodeFormat.DATA_MATRIX) {
      DebugLog.log( "Can only encode DATA_MATRIX, but got " + format );
      return null;
    }

    // Zero is allowed: scaleBitMatrix then falls back to the symbol's own size at scale 1.
    if (width < 0 || height < 0) {
      DebugLog.log("Requested dimensions can't be negative: ", width, height );
      return null;
    }

    // Try to get dimensions out of hints
    SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
    com.google.zxing.Dimension maxSize = null;
    com.google.zxing.Dimension minSize = null;
    // Hint values are cast directly, so a hint of the wrong type throws ClassCastException; absent
    // hints keep no shape restriction and no size limits.
    if (hints != null) {
      SymbolShapeHint requestedShape = (SymbolShapeHint) hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
      if (requestedShape != null) {
        shape = requestedShape;
      }
      com.google.zxing.Dimension requesteddSize = (com.google.zxing.Dimension) hints.get(EncodeHintType.MIN_SIZE);
      if (requesteddSize != null) {
        minSize = requesteddSize;
      }
      requesteddSize = (com.google.zxing.Dimension) hints.get(EncodeHintType.MAX_SIZE);
      if (requesteddSize != null) {
        maxSize = requesteddSize;
      }
    }

    String encoded = HighLevelEncoder.encodeHighLevel(contents, shape, minSize, maxSize);

    // The final true makes lookup throw rather than return null when no symbol size can hold the
    // encoded data within the shape and size limits.
    SymbolInfo symbolInfo = SymbolInfo.lookup(encoded.length(), shape, minSize, maxSize, true);

    String codewords = ErrorCorrection.encodeECC200( encoded, symbolInfo );

    // Placement uses the data-area size only, without the edge modules that buildSymbolMatrix
    // adds.
    DefaultPlacement placementBits = new DefaultPlacement( codewords, symbolInfo.getSymbolDataWidth(),symbolInfo.getSymbolDataHeight());

    placementBits.place();
    return buildSymbolMatrix( placementBits, symbolInfo, width, height );
  }

  /**
   * Walks the data area row by row and inserts edge modules at region boundaries, advancing
   * matrixX and matrixY by one per module or row written. For a 10x10 symbol with one 8x8 region
   * the output is an alternating row, eight rows of a solid cell, eight data bits and an
   * alternating cell, then a solid row, giving 10 rows of 10.
   */
  public static BitMatrix buildSymbolMatrix( DefaultPlacement placementBits, SymbolInfo symbolInfo, int width, int height ){
    int symbolWidth = symbolInfo.getSymbolDataWidth();
    int symbolHeight = symbolInfo.getSymbolDataHeight();
    com.google.zxing.qrcode.encoder.ByteMatrix symbolMatrix = new com.google.zxing.qrcode.encoder.ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());
    int matrixY = 0;

    for (int i = 0; i < symbolHeight; i++) {
      // Fill the top edge with alternate 0 / 1
      int matrixX = 0;
      // A new region row starts here; the alternating row spans the full symbol width and begins
      // with true at j = 0.
      if ((i % symbolInfo.matrixHeight) == 0) {
        for (int j = 0; j < symbolInfo.getSymbolWidth(); j++) {
          symbolMatrix.set(matrixX, matrixY, (j % 2) == 0);
          matrixX++;
        }
        matrixY++;
      }
      matrixX = 0;
      for (int j = 0; j < symbolWidth; j++) {
        // Fill the left edge with full 1
        if ((j % symbolInfo.matrixWidth) == 0) {
          symbolMatrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        symbolMatrix.set(matrixX, matrixY, placementBits.getBit( j, i));
        matrixX++;

        // Fill the right edge with alternate 0 / 1
        if ((j % symbolInfo.matrixWidth) == (symbolInfo.matrixWidth - 1)) {
          symbolMatrix.set(matrixX, matrixY, (i % 2) == 0);
          matrixX++;
        }
      }
      matrixY++;
      // Fill the bottom edge with full 1
      matrixX = 0;

      if ((i % symbolInfo.matrixHeight) == (symbolInfo.matrixHeight - 1)) {
        for (int j = 0; j < symbolInfo.getSymbolWidth(); j++) {
          symbolMatrix.set(matrixX, matrixY, true);
          matrixX++;
        }
        matrixY++;
      }
    }
    return scaleBitMatrix( symbolMatrix, width, height );
  }
  
  /**
   * The factor is the smaller whole-number ratio and the leftover is split evenly as padding: a
   * 10x10 symbol at 105x100 gives factor 10, left padding 2 and top padding 0. If either requested
   * side is smaller than the symbol, the factor is 1 and the result is exactly symbol-sized with
   * no padding.
   */
  public static BitMatrix scaleBitMatrix( com.google.zxing.qrcode.encoder.ByteMatrix symbolMatrix, int width, int height ) {
    int symbolWidth = symbolMatrix.getWidth();
    int symbolHeight = symbolMatrix.getHeight();
    int codeWidth = Math.max(width, symbolWidth);
    int codeHeight = Math.max(height, symbolHeight);

    int multiple = Math.min(codeWidth / symbolWidth, codeHeight / symbolHeight);
    int leftPadding = (codeWidth - (symbolWidth * multiple)) / 2;
    int topPadding = (codeHeight - (symbolHeight * multiple)) / 2;

    BitMatrix resultBitMatrix;
    if ( height < symbolHeight || width < symbolWidth ){ 
        resultBitMatrix = new BitMatrix(symbolWidth, symbolHeight);
        leftPadding = 0;
        topPadding = 0;
    } else {
        resultBitMatrix = new BitMatrix(width, height);
    }
    resultBitMatrix.clear();

    for (int inputY = 0, outputY = topPadding; inputY < symbolHeight; inputY++, outputY += multiple) {
      // Write the contents of this row of the barcode
      for (int inputX = 0, outputX = leftPadding; inputX < symbolWidth; inputX++, outputX += multiple) {
        // Each set module becomes a multiple-by-multiple square; unset modules stay cleared.
        if ( symbolMatrix.get( inputX,inputY) == 1) {
          resultBitMatrix.setRegion(outputX, outputY, multiple, multiple);
        }
      }
    }
    return resultBitMatrix;
  }
}
