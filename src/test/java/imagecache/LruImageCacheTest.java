package imagecache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LruImageCacheTest {

    @Test
    public void weighsBitmapsByBytesAndDropsTheLeastRecentlyUsed() {
        // Each 100x100 ARGB_8888 bitmap weighs 40,000 bytes; two do not fit in 60,000.
        LruImageCache cache = new LruImageCache(60_000);
        cache.putBitmap("a", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        cache.putBitmap("b", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertNull(cache.getBitmap("a"));
        assertNotNull(cache.getBitmap("b"));
    }

    @Test
    public void trimmingAnEmptyCacheKeepsItCaching() {
        LruImageCache cache = new LruImageCache(60_000);
        cache.trimToCurrentSize();
        cache.putBitmap("a", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        assertNotNull(cache.getBitmap("a"));
    }
}
