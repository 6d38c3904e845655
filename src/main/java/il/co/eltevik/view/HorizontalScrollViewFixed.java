/*
 * Horizontal scroll view carrying a one-shot global layout listener that jumps to the right end;
 * nothing here registers it, so a caller must add layoutListener to this view's ViewTreeObserver
 * for it to run. onMeasure only forwards to the superclass.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewFixed extends HorizontalScrollView {
    public HorizontalScrollViewFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Scrolls to the right end once, then unregisters itself.
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            fullScroll(View.FOCUS_RIGHT);
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    };
}
