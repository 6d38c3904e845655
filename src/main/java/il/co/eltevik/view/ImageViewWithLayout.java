/*
 * Image view that remembers whether it has been laid out and notifies an optional listener after
 * every layout pass.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewWithLayout extends ImageView {
    public boolean laidOut;
    public LayoutListener layoutListener;

    public ImageViewWithLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public boolean wasLaidOut()
    {
        return laidOut;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Set after the superclass has positioned the view and never cleared; the listener runs on
        // each pass, even when changed is false.
        laidOut = true;
        if (layoutListener != null) {
            layoutListener.onLayoutComplete();
        }
    }

    public void setLayoutListener(LayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    public interface LayoutListener {
        void onLayoutComplete();
    }
}
