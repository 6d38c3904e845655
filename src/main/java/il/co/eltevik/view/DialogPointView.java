/*
 * Draws a white panel whose top edge rises into a small triangular pointer near one side, outlined
 * in gray. The constructor reads three styled dimensions, readAttributes turns them into dp and
 * hands them to initPaints, which converts them back to pixels, picks the side from the layout
 * direction and builds the paints and the reusable path. onDraw fills the outline, then strokes it
 * in two open pieces so the pointer's base is never drawn.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import il.co.eltevik.lupagroupa.ThemeAttrIds2;

public class DialogPointView extends View {
    public Paint strokePaint;
    public Paint cornerPaint;
    public Paint fillPaint;
    public Path path;

    /**
     * Pixel sizes of the pointer: its height above the panel body, its base width and its distance
     * from the nearer side edge.
     */
    public float arrowY;
    public float arrowWidth;
    public float arrowInset;
    public boolean isRtl = true;


    public DialogPointView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ThemeAttrIds2.attrIdsK);
        readAttributes(styledAttributes);
        styledAttributes.recycle();
    }

    public final void initPaints(float dialogTopLineWidth, float dialogTopLineHeight, float dialogTopLineInset) {
        // Layout direction is read only here, so the pointer's side follows the configuration at
        // the last call, not later changes.
        isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        arrowY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogTopLineHeight, metrics);
        arrowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogTopLineWidth, metrics);
        arrowInset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogTopLineInset, metrics);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(0xffB7B7B7);

        cornerPaint = new Paint();
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(3);
        // Only this paint rounds its joins, with radius 5; the pointer stroke keeps a sharp tip.
        CornerPathEffect cornerPathEffect = new CornerPathEffect(5);
        cornerPaint.setPathEffect(cornerPathEffect);
        cornerPaint.setColor(0xffB7B7B7);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);

        path = new Path();
    }

    public final void readAttributes(TypedArray styledAttributes) {
        float density = getResources().getDisplayMetrics().density;
        // Defaults are 12, 6 and 6 dp in pixels; dividing by density yields dp, which initPaints
        // turns back into pixels. Example: density 2 and no attribute gives 24 px, then 12 dp,
        // then 24 px again.
        float dialogTopLineWidth = styledAttributes.getDimension(ThemeAttrIds2.attrCodeLowN, 12 * density) / density;
        float dialogTopLineHeight = styledAttributes.getDimension(ThemeAttrIds2.attrCodeLowL, 6 * density) / density;
        float dialogTopLineInset = styledAttributes.getDimension(ThemeAttrIds2.attrCodeLowM, 6 * density) / density;

        initPaints(dialogTopLineWidth, dialogTopLineHeight, dialogTopLineInset);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        PointF tl = new PointF(0, arrowY);
        PointF br = new PointF(width, height);
        PointF tr = new PointF(width, arrowY);
        PointF bl = new PointF(0, height);

        PointF d1;
        PointF d2;
        PointF d3;
        // Example with width 200, pointer width 24 and inset 12: RTL puts the base at 164 to 188
        // with the tip at 176; LTR puts it at 12 to 36 with the tip at 24. The tip is at y 0 and
        // the base at arrowY.
        if (isRtl) {
            d1 = new PointF(width - arrowWidth - arrowInset, arrowY);
            d2 = new PointF(width - arrowWidth / 2 - arrowInset, 0);
            d3 = new PointF(width - arrowInset, arrowY);
        } else {
            d1 = new PointF(arrowInset, arrowY);
            d2 = new PointF(arrowInset + arrowWidth / 2, 0);
            d3 = new PointF(arrowInset + arrowWidth, arrowY);
        }


        // Background
        path.reset();
        // One closed polygon runs along the top edge, over the pointer tip, to the top right and
        // around the body; it is filled first so both strokes land on top of it.
        path.moveTo(tl.x, tl.y);
        path.lineTo(d1.x, d1.y);
        path.lineTo(d2.x, d2.y);
        path.lineTo(d3.x, d3.y);
        path.lineTo(tr.x, tr.y);
        path.lineTo(br.x, br.y);
        path.lineTo(bl.x, bl.y);
        path.close();
        canvas.drawPath(path, fillPaint);

        // Corner stroke
        path.reset();
        path.moveTo(d1.x, d1.y);
        path.lineTo(d2.x, d2.y);
        path.lineTo(d3.x, d3.y);
        canvas.drawPath(path, strokePaint);

        // Background stroke
        path.reset();
        // This path starts and ends at the pointer's base corners without closing, so the segment
        // from d1 to d3 stays unstroked and the pointer opens into the panel.
        path.moveTo(d3.x, d3.y);
        path.lineTo(tr.x, tr.y);
        path.lineTo(br.x, br.y);
        path.lineTo(bl.x, bl.y);
        path.lineTo(tl.x, tl.y);
        path.lineTo(d1.x, d1.y);
        canvas.drawPath(path, cornerPaint);
    }
}
