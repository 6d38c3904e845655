package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
