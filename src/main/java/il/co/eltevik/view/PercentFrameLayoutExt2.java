/*
 * Paints a solid overlay in the foreground, over the children, covering the whole view except for
 * rectangular holes given in fractions of its size. setHoles only replaces the list; new holes
 * show at the next draw.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.editor.PageItemPercentRect;

import java.util.ArrayList;
import java.util.Collection;

public class PercentFrameLayoutExt2 extends PercentFrameLayoutExt {
    public final ArrayList<PageItemPercentRect> holes = new ArrayList<>();

    public PercentFrameLayoutExt2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawHoles(Canvas canvas) {
        if (holes.isEmpty())
            return;
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0)
            return;
        Path p = new Path();
        // The outer rectangle runs counterclockwise and each hole clockwise, so under the default
        // winding fill a hole's winding sums to zero and stays unpainted. Where two holes overlap
        // the sum is nonzero again, so the overlap is painted.
        p.addRect(0, 0, width, height, Path.Direction.CCW);

        for (PageItemPercentRect container : this.holes) {
            // Holes with zero or negative width or height are skipped.
            if (container.getWidth() <= 0 || container.getHeight() <= 0)
                continue;
            float x = (float) container.getX() * width;
            float y = (float) container.getY() * height;
            float r = (float) (container.getX() + container.getWidth()) * width;
            float b = (float) (container.getY() + container.getHeight()) * height;
            p.addRect(x, y, r, b, Path.Direction.CW);
        }

        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);
        p1.setColor(getResources().getColor(ColorIds.colorQ));

        canvas.drawPath(p, p1);
    }

    @Override
    public void onDrawForeground(Canvas c) {
        super.onDrawForeground(c);
        this.drawHoles(c);
    }

    public void setHoles(Collection<PageItemPercentRect> holes) {
        this.holes.clear();
        if (holes != null) {
            this.holes.addAll(holes);
        }
    }
}
