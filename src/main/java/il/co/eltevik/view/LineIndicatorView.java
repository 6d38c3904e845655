/*
 * Shows one 26 by 2 dp bar per page in a centered row, 4 dp apart, coloring the first progress
 * bars differently from the rest. Each setter rebuilds the whole row from pageCount and progress.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class LineIndicatorView extends FrameLayout {
    public int pageCount = 0 ;
    public int progress = 0 ;

    public LineIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Lets the framework call onDraw on this layout.
        this.enableDrawing();
    }

    public final void enableDrawing() {
        this.setWillNotDraw(false);
    }

    public final void rebuildIndicators() {
        this.removeAllViews();
        LinearLayout outsideWrapper =
                new LinearLayout(this.getContext());
        outsideWrapper.setOrientation(LinearLayout.HORIZONTAL);
        outsideWrapper.setGravity(Gravity.CENTER);

        // With no pages the old row is already removed and nothing is added, so the view is empty.
        if (pageCount <= 0)
            return;

        float scale = this.getResources().getDisplayMetrics().density;
        int marginBetween  = (int) (4 * scale);
        int lineWidth = (int) (26 * scale);
        int lineHeight = (int) (2 * scale) ;

        for (int i = 0 ; i<pageCount ; i++) {
            View v = new View(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lineWidth, lineHeight);
            if (i != 0) {
                params.setMarginStart(marginBetween);
            }
            v.setLayoutParams(params);
            int color;
            // Bars with an index below progress get the first color. Example: pageCount 5 and
            // setProgress(2) make progress 3, coloring bars 0, 1 and 2.
            if (i < progress)
                color = -7424703;
            else
                color = -2631721;
            v.setBackgroundColor(color);
            v.setClipToOutline(true);

            outsideWrapper.addView(v);
        }
        this.addView(outsideWrapper);
    }


    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        this.progress = 0;
        this.rebuildIndicators();
    }

    public void setProgress(int progress) {
        // Out-of-range values keep the previous progress, but the row is still rebuilt.
        if (progress >= 0 && progress < pageCount)
            this.progress = progress + 1;

        this.rebuildIndicators();
    }
}
