/*
 * Grid layout manager whose smooth-scroll speed is set by millisPerInch, and whose support for
 * predictive item animations is chosen in the constructor. smoothScrollToPosition builds a
 * LinearSmoothScroller that asks this manager for the scroll direction and converts millisPerInch
 * into milliseconds per pixel using the screen density.
 */
package il.co.eltevik.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollGridLayoutManager extends GridLayoutManager {
    /**
     * Time in milliseconds to scroll one inch; a larger value scrolls more slowly.
     */
    private float millisPerInch = 100f;
    private boolean predictiveAnimations = false;

    /**
     * predictiveAnimations is what supportsPredictiveItemAnimations returns; the two-argument constructor leaves it false.
     */
    public ScrollGridLayoutManager(Context context, int spanCount, boolean predictiveAnimations) {
        super(context, spanCount);
        this.predictiveAnimations = predictiveAnimations;
    }

    public ScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return predictiveAnimations;
    }

    /**
     * Read by each scroller created after the call; it does not change the field of any scroller
     * already built.
     */
    public void setMillisPerInch(float value) {
        millisPerInch = value;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Direction comes from the grid's own layout, so reverse and orientation
                        // settings are respected.
                        return ScrollGridLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // For example, 100 ms per inch at 420 dpi gives about 0.238 ms per pixel.
                        return millisPerInch / displayMetrics.densityDpi;
                    }
                };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
