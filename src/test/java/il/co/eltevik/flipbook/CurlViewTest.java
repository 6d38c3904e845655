package il.co.eltevik.flipbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import curl.CurlPage;

@RunWith(RobolectricTestRunner.class)
public class CurlViewTest {

    static class Provider implements CurlView.PageProvider {
        final List<Integer> updated = new ArrayList<>();
        int shownIndex = -1;

        @Override
        public int getPageCount() {
            return 3;
        }

        @Override
        public void updatePage(CurlPage page, int width, int height, int index) {
            updated.add(index);
            page.setPageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), 1, 8);
        }

        @Override
        public void onIndexChanged(int index) {
            shownIndex = index;
        }
    }

    @Test
    public void draggingTheRightPageOverTheSpineTurnsToTheNextSpread() {
        CurlView view = new CurlView(RuntimeEnvironment.getApplication());
        Provider provider = new Provider();
        view.setPageProvider(provider);
        view.setCurrentIndex(0);
        view.setPageSize(200, 300);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 400);
        // The closed book shows leaf 0 on the right.
        assertTrue(provider.updated.contains(0));

        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 450, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 200, 0));

        assertEquals(1, view.getCurrentIndex());
        assertEquals(1, provider.shownIndex);
        // The turned spread shows leaf 0 on the left and leaf 1 on the right.
        assertTrue(provider.updated.contains(1));
    }

    @Test
    public void aDragLetGoBeforeTheSpineKeepsTheSpread() {
        CurlView view = new CurlView(RuntimeEnvironment.getApplication());
        Provider provider = new Provider();
        view.setPageProvider(provider);
        view.setPageSize(200, 300);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 400);
        view.setCurrentIndex(1);

        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 200, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 500, 200, 0));

        assertEquals(1, view.getCurrentIndex());
    }
}
