/*
 * Draws a stroked rectangle over the whole view after normal drawing. Each subclass supplies the
 * width, and the color and visibility come from XML attributes or setters.
 */
package ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import il.co.eltevik.lupagroupa.ThemeAttrIds2;

/**
 * Implements a view which can render a flat border around it using
 * a stroke paint.
 */
public abstract class BorderedView extends View {
	
	/**
	 * Stroke paint reused on every draw; its width is reset from getBorderWidth each time.
	 */
	public Paint borderPaint;
	public boolean borderVisible;

	public BorderedView(Context context) {
		super(context);
		initPaint();
	}

	public BorderedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		// Runs after initPaint so attribute values replace the defaults; a missing visibility
		// attribute reads as false, so a view inflated from XML starts hidden while one built in
		// code starts visible.
		this.readAttributes(context, attrs);
	}
	
	/**
	 * Reads the border color and visibility from the custom attributes.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray customAttrs = context.getTheme().obtainStyledAttributes(attrs,
                ThemeAttrIds2.borderView,
                0, 0);
		try {
			int color = customAttrs.getColor(
					ThemeAttrIds2.borderViewColor, Color.BLACK);
			setBorderColor(color);
			boolean visible = customAttrs.getBoolean(
					ThemeAttrIds2.borderViewVisible, false);
			this.borderVisible = visible;
		} finally {
			// The TypedArray must be recycled even if reading fails, hence the finally block.
			customAttrs.recycle();
		}
	}
	
	/**
	 * Initiates the paint. By default the border is black, one pixel
	 * wide and visible.
	 */
	public final void initPaint() {
		this.borderPaint = new Paint();
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setColor(Color.BLACK);
		this.borderPaint.setStrokeWidth(1.0f);
		this.borderPaint.setAntiAlias(true);
		this.borderVisible = true;
	}
	
	public abstract float getBorderWidth();

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float borderWidth = getBorderWidth();
		// A width of zero means nothing is drawn even when the border is visible.
		if(borderVisible && borderWidth != 0.0f) {
			int width = getWidth();
			int height = getHeight();
			// Width is applied at draw time because a subclass may derive it from the current
			// size.
			this.borderPaint.setStrokeWidth(borderWidth);
			canvas.drawRect(0, 0, width, height, this.borderPaint);
		}
	}
	
	public void setBorderColor(int color) {
		this.borderPaint.setColor(color);
	}

	/**
	 * Invalidating makes the change show without waiting for another redraw.
	 */
	public void setBorderVisible(boolean visible) {
		this.borderVisible = visible;
		this.invalidate();
	}

}
