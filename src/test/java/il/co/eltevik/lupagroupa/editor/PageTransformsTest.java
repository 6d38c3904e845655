package il.co.eltevik.lupagroupa.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Matrix;

import il.co.eltevik.image.ExifOrientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageTransformsTest {
    @Test
    public void skewGrowsTheBoxAndAQuarterTurnSwapsItsSides() {
        PageItemSize skewed = PageTransforms.computeItemSize(30, null, 100, 50);
        assertEquals(25 + 50 * Math.sqrt(3), skewed.getWidth(), 1e-9);
        assertEquals(50 + 25 * Math.sqrt(3), skewed.getHeight(), 1e-9);

        PageItemSize turned = PageTransforms.computeItemSize(30, new ExifRotation(ExifOrientation.ROTATE_90), 100, 50);
        assertEquals(50 + 25 * Math.sqrt(3), turned.getWidth(), 1e-9);
        assertEquals(25 + 50 * Math.sqrt(3), turned.getHeight(), 1e-9);
    }

    @Test
    public void transformMapsTheImageIntoTheCropRect() {
        // A 200x100 image turned by EXIF 90 stands 100 wide and 200 high; the crop's width maps to 1.
        Matrix turned = PageTransforms.buildTransform(0, new ExifRotation(ExifOrientation.ROTATE_90), PageItemPercentRect.UNIT_RECT, 200, 100);
        float[] corners = {0, 0, 200, 100};
        turned.mapPoints(corners);
        assertArrayEquals(new float[] {1, 0, 0, 2}, corners, 1e-4f);

        // Without an orientation only the crop applies: the right half of the image starts at 0.
        Matrix cropped = PageTransforms.buildTransform(0, null, new PageItemPercentRect(0.5, 0, 0.5, 1), 200, 100);
        float[] point = {100, 50};
        cropped.mapPoints(point);
        assertArrayEquals(new float[] {0, 0.5f}, point, 1e-4f);

        assertNull(PageTransforms.buildTransform(0, null, PageItemPercentRect.UNIT_RECT, 0, 100));
    }
}
