/*
 * Previews a page layout by painting each container as a filled, outlined rectangle given in
 * fractions of this view's size, and by placing a 12 dp marker image at the center of the first
 * text container. Containers are drawn in onDraw; the marker is added lazily from onDrawForeground
 * whenever the view has no children, and setContainers removes all children so the next foreground
 * draw places a fresh marker.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import il.co.eltevik.lupagroupa.ColorIds;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.editor.PageItemPercentRectWithType;

import java.util.ArrayList;
import java.util.Collection;

public class LayoutPreview extends PercentFrameLayoutExt {
    public final ArrayList<PageItemPercentRectWithType> containers = new ArrayList<>();

    public LayoutPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void drawContainers(Canvas canvas) {
        if (containers.isEmpty())
            return;
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0)
            return;
        Path p = new Path();

        // Rectangles with zero or negative width or height are skipped. Example: x 0.25 and width
        // 0.5 in a 400 px wide view span 100 to 300 px.
        for (PageItemPercentRectWithType container : this.containers) {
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
        p1.setColor(getResources().getColor(ColorIds.colorUpperE, null));

        Paint p2 = new Paint();
        p2.setStyle(Paint.Style.STROKE);
        p2.setStrokeWidth(2f);
        p2.setColor(getResources().getColor(ColorIds.colorW, null));

        // Fill first, then stroke, so the 2 px outline sits over the fill of every rectangle.
        canvas.drawPath(p, p1);
        canvas.drawPath(p, p2);
    }

    public final void addMarker() {
        final float markerSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        final int markerSize = Math.round(markerSizePx);
        float width;
        float height;
        FrameLayout layout = new FrameLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        ImageView view = new ImageView(getContext());

        view.setImageDrawable(getResources().getDrawable(DrawableIds.textMarker));

        // The image is wrapped in a full-size FrameLayout, so its margins position it inside that
        // wrapper.
        layout.addView(view, markerSize, markerSize);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

        width = getWidth();
        height = getHeight();

        // Returning before addView leaves no children, so the marker is tried again on the next
        // foreground draw; the same holds when no text container exists.
        if (width <= 0 || height <= 0)
            return;

        PageItemPercentRectWithType tc = null;
        for (PageItemPercentRectWithType container : this.containers) {
            if (container.isTextContainer()) {
                tc = container;
                break;
            }
        }

        if (tc == null)
            return;

        // Center of the text container in pixels, then shifted back by half the marker. Example: y
        // 0.2 and height 0.4 in a 500 px tall view give 200; with a 24 px marker the top margin is
        // 188.
        int top = (int) ((tc.getY() + tc.getHeight() / 2.0) * height);
        int start = (int) ((tc.getX() + (tc.getWidth() / 2.0)) * width);
        params.setMargins(0, top - markerSize / 2, 0, 0);
        params.setMarginStart(start - markerSize / 2);

        view.setLayoutParams(params);
        addView(layout);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        this.drawContainers(c);
    }

    @Override
    public void onDrawForeground(Canvas c) {
        super.onDrawForeground(c);
	if (getChildCount() == 0)
	    addMarker();
    }


    public void setContainers(Collection<PageItemPercentRectWithType> containers) {
        this.containers.clear();
        if (containers != null) {
            this.containers.addAll(containers);
        }
        this.removeAllViews();
    }
}
