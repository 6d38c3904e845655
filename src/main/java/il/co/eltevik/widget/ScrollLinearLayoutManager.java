/*
 * Linear layout manager whose smooth-scroll speed is set by millisPerInch. smoothScrollToPosition
 * builds a LinearSmoothScroller that takes the scroll direction from this manager and turns
 * millisPerInch into milliseconds per pixel using the screen density.
 */
package il.co.eltevik.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollLinearLayoutManager extends LinearLayoutManager {
    /**
     * Milliseconds to scroll one inch; larger values scroll more slowly.
     */
    private float millisPerInch = 100f;

    public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setMillisPerInch(float value) {
        millisPerInch = value;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return ScrollLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // For example, 200 ms per inch at 400 dpi gives 0.5 ms per pixel.
                        return millisPerInch / displayMetrics.densityDpi;
                    }
                };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
