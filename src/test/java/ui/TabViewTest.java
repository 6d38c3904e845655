package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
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
import java.util.Timer;
import java.util.TimerTask;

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

    /**
     * The crop screen clears its view for the next photo just as the view's timer takes the face
     * search for the last one (the timer checks for a cancel before it runs a task): the search does nothing.
     */
    @Test
    public void aFaceSearchDroppedAsItsTimerFiresDoesNothing() throws Exception {
        CropImageView crop = new CropImageView(RuntimeEnvironment.getApplication(), null);
        ArrayList<TimerTask> taken = new ArrayList<>();
        crop.timer.cancel();
        crop.timer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                taken.add(task);
            }
        };
        crop.setClickable(true);
        crop.setImageWithBytes(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new CropImageData(new Size2(40, 30), 0, new Size2(40, 30)), 0, new byte[] {1});
        drag(crop);
        crop.setImageWithBytes(null, null, 0, null);
        Throwable[] thrown = new Throwable[1];
        Thread timerThread = new Thread(() -> {
            try {
                taken.get(0).run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        timerThread.start();
        timerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        crop.timer.cancel();
        assertNull(thrown[0]);
        assertNull(crop.disposable);
        assertNull(crop.previewBitmap);
    }

    /** A finger put down on the view and lifted a little further on. */
    private static void drag(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20, 10, 0));
    }
}
