/*
 * Draws a dashed border of four lines, each inset from its own edge of the view. The color and
 * stroke width come from styled attributes when the view is inflated. The inset is a fraction of
 * the view width, held in borderPercent and changed through setBleedBorderPercentWidth. It starts
 * at zero, so the lines first lie on the edges.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import il.co.eltevik.lupagroupa.ThemeAttrIds2;

public class BleedView
    extends View
{
  public Paint borderPaint;
  public float borderPercent = 0.0f;

  public BleedView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds2.attrIdsA);
    readAttributes(a);
    a.recycle();
  }
  
  public final void readAttributes(TypedArray a)
  {
    int color = a.getColor(ThemeAttrIds2.attrCodeLowB, 0x64ffffff);
    // The default stroke is 2 dp converted to pixels, for example 4 px at density 2.
    float defaultWidth = 2f * this.getResources().getDisplayMetrics().density;
    float width = a.getDimension(ThemeAttrIds2.attrCodeLowC, defaultWidth);

    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    initPaint(color, width);
  }
  
  public final void initPaint(int color, float width)
  {
    borderPaint = new Paint();
    borderPaint.setColor(color);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(width);
    // Dashes are 20 px long with 20 px gaps, starting at phase zero.
    borderPaint.setPathEffect(new DashPathEffect(new float[]{20,20},0));
  }
  
  @Override
  public void onDraw(Canvas c)
  {
    float vertWidth = getWidth();
    float vertHeight = getHeight();
    float xPos = vertWidth * borderPercent;
    float yPos = xPos;
    c.drawLine(xPos, 0, xPos, vertHeight, borderPaint);  // Left vertical
    c.drawLine(0, yPos, vertWidth, yPos, borderPaint);   // Top horizontal
    c.drawLine(0, vertHeight - yPos, vertWidth, vertHeight - yPos, borderPaint); // Bottom horizontal
    c.drawLine(vertWidth - xPos, 0, vertWidth - xPos, vertHeight, borderPaint);  // Right vertical
  }
  
  public void setBleedBorderPercentWidth(float percent)
  {
    borderPercent = percent;
  }
  
}
