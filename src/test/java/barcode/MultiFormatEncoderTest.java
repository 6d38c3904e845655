package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiFormatEncoderTest {

    private static String decode(BitMatrix m, BarcodeFormat format) throws Exception {
        int w = m.getWidth(), h = m.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Map<DecodeHintType, Object> hints = Collections.singletonMap(
                DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(format));
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        return new MultiFormatReader().decode(bitmap, hints).getText();
    }

    @Test
    public void theProjectsWritersEncodeWhatZxingReadsBack() throws Exception {
        MultiFormatEncoder encoder = new MultiFormatEncoder();
        for (BarcodeFormat format : new BarcodeFormat[] {
                BarcodeFormat.AZTEC, BarcodeFormat.DATA_MATRIX, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE}) {
            BitMatrix m = encoder.encode("LUPA-12345", format, 300, 300, null);
            assertEquals(format.toString(), "LUPA-12345", decode(m, format));
        }
    }

    @Test
    public void aFormatWithoutAWriterGivesNull() throws Exception {
        assertNull(new MultiFormatEncoder().encode("x", BarcodeFormat.MAXICODE, 100, 100, null));
    }
}
