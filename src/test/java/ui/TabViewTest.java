package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.image.Size2;
import il.co.eltevik.image.CropImageData;
import il.co.eltevik.view.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TabViewTest {

    @Test
    public void showsItsNameAndTheIndicatorOnlyWhenSelected() {
        TabView tab = new TabView(RuntimeEnvironment.getApplication());
        tab.setName("Covers");
        tab.setSelected(true);
        assertEquals("Covers", tab.label.getText().toString());
        assertEquals(View.VISIBLE, tab.indicator.getVisibility());
        tab.setSelected(false);
        assertEquals(View.INVISIBLE, tab.indicator.getVisibility());
    }

    /** Destroying a page that scrolled away leaves the player of the newest, still shown video page playing. */
    @Test
    public void destroyingAnOldPageKeepsTheNewestPagesPlayer() {
        MediaPagerAdapter adapter = new MediaPagerAdapter(false, new imagecache.ImageCacheManager(0, 0, null, null));
        ArrayList<il.co.eltevik.lupagroupa.book_configurator.Media> media = new ArrayList<>();
        for (String video : new String[] {"https://example.com/a.mp4", "https://example.com/b.mp4"}) {
            media.add(new il.co.eltevik.lupagroupa.book_configurator.Media(new il.co.eltevik.protocol.groupa.LupaMedia(null, video)));
        }
        adapter.setItems(media);
        FrameLayout pager = new FrameLayout(RuntimeEnvironment.getApplication());
        Object first = adapter.instantiateItem(pager, 0);
        adapter.instantiateItem(pager, 1);
        androidx.media3.exoplayer.ExoPlayer newest = adapter.player;
        adapter.destroyItem(pager, 0, first);
        assertSame(newest, adapter.player);
    }

    /** A crop view taken off the screen and put back looks for faces again when a drag on it ends. */
    @Test
    public void aCropViewPutBackOnTheScreenLooksForFacesAfterADrag() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        CropImageView crop = new CropImageView(activity, null);
        crop.setClickable(true);
        screen.addView(crop);
        screen.removeView(crop);
        screen.addView(crop);
        crop.setImageWithBytes(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new CropImageData(new Size2(40, 30), 0, new Size2(40, 30)), 0, new byte[] {1});
        drag(crop);
        assertNotNull(crop.timerTask);
        screen.removeView(crop);
    }

    /** A finger put down on the view and lifted a little further on. */
    private static void drag(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, 10, 0));
    }
}
