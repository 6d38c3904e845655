/*
 * Paints a bevel along the right and bottom edges of the view: a primary-coloured strip on the
 * right and a secondary-coloured strip along the bottom. Each strip is a quadrilateral built in
 * the shared Path. The colours start from a fixed pair and can be replaced with setColors, which
 * takes effect on the next draw.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TileBorderView extends View {
	public int primaryColor;
	public int secondaryColor;
	public Paint paint;
	public Path path;
	public TileBorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}
	public final void initPaint(){
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		path = new Path();
		setDefaultColors();
	}
	public void setDefaultColors(){
		setColors(-11711153, -14669781);
	}
	public void setColors(int primary, int secondary){
		this.primaryColor = primary;
		this.secondaryColor = secondary;
	}
	@Override
	public void onDraw(Canvas canvas){
		int w = getWidth(), h = getHeight();
		// r = 0.975 makes each strip 2.5% of its dimension; for example, w 400 and h 200 give
		// wRight 390 and hRight 195, so the right strip spans x from 390 to 400.
		float r = 0.975f;
		float
			wTop = w,
			wRight = wTop*r,
			hFull = h,
			hRight = r*hFull,
			hTop = hFull - hRight;
		path.reset();
		path.moveTo(wTop, hTop);
		path.lineTo(wTop, h);
		path.lineTo(wRight, hRight);
		path.lineTo(wRight, 0);
		path.close();
		paint.setColor(primaryColor);
		canvas.drawPath(path, paint);
		// wBottom is the right strip's width measured from the left edge, which gives the bottom
		// strip a slanted left end to match the right strip's slanted top.
		float
			wLeft = 0,
			hLeft = hRight,
			wBottom = wTop - wRight,
			hBottom = h;
		path.reset();
		path.moveTo(wLeft, hLeft);
		path.lineTo(wRight, hRight);
		path.lineTo(wTop, hBottom);
		path.lineTo(wBottom, hBottom);
		path.close();
		paint.setColor(secondaryColor);
		canvas.drawPath(path, paint);
	}

}
