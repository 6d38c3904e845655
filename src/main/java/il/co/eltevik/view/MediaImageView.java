/*
 * Pages through a list of media in an UltraViewPager from the inflated layout, with a row of radio
 * buttons acting as a page indicator. setMedia wires a new adapter, rebuilds the indicator and
 * jumps to the first or last page; onPageSelected keeps the checked button in step with the pager,
 * and detaching from the window drops the adapter.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.tmall.ultraviewpager.UltraViewPager;

import imagecache.ImageCacheManager;

import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.book_configurator.Media;

import java.util.ArrayList;

import ui.MediaPagerAdapter;

public class MediaImageView extends FrameLayout implements ViewPager.OnPageChangeListener {
    public boolean startAtEnd;

    public MediaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.inflateLayout(context);
    }

    public final void inflateLayout(Context context) {
        // The inflated layout is attached to this view, so findViewById can reach the pager and
        // the indicator afterwards.
        LayoutInflater.from(context).inflate(StyleIds.mediaImageView, this, true);
    }

    public void setMedia(ArrayList<Media> media, ImageCacheManager imageCacheManager, boolean startAtEnd) {
        this.startAtEnd = startAtEnd;

        MediaPagerAdapter adapter = new MediaPagerAdapter(startAtEnd, imageCacheManager);

        UltraViewPager pager = findViewById(LupaGroupResourceIds.mediaPager);

        pager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        pager.setPageTransformer(false, null);
        pager.setOnPageChangeListener(this);
        pager.setAdapter(adapter);
        adapter.setItems(media);

        LayoutInflater inflater = LayoutInflater.from(this.getContext());

        RadioGroup rg = findViewById(LupaGroupResourceIds.mediaIndicator);

        // One indicator button per adapter page is inflated only when there is more than one item;
        // otherwise the row is hidden.
        if (media.size() > 1) {
            rg.removeAllViews();
            for (int cx = 0; cx < adapter.getCount(); ++cx) {
                inflater.inflate(StyleIds.mediaIndicatorButton, rg, true);
            }

            RadioButton rb = (RadioButton) rg.getChildAt(0);
            rb.setChecked(true);

            rg.setVisibility(VISIBLE);

        } else {
            rg.setVisibility(GONE);
        }

        // Jumps without animation. Example: three items with startAtEnd true select page 2.
        pager.setCurrentItem(this.startAtEnd ? adapter.getCount() - 1 : 0, false);
        pager.refresh();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        RadioGroup rg = findViewById(LupaGroupResourceIds.mediaIndicator);
        // The button at the selected position is checked; the RadioGroup unchecks the others.
        RadioButton rb = (RadioButton) rg.getChildAt(position);
        rb.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the adapter on detach leaves the pager empty; setMedia must be called again to
        // show media after reattaching.
        this.clearAdapter();
    }

    public void clearAdapter() {
        UltraViewPager pager = findViewById(LupaGroupResourceIds.mediaPager);
        pager.setAdapter(null);
    }
}
