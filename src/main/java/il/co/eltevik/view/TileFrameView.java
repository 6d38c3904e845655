/*
 * Draws a picture-frame border. Four solid rectangles in the main colour form the outer frame,
 * with a thickness of fraction times the width at the sides and fraction times the height at the
 * top and bottom. Inside the frame, four trapezoids with linear gradients between two resource
 * colours form an inner bevel. One Paint and one Path are reused for every shape, so the shader is
 * cleared before the solid rectangles and replaced before each trapezoid.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import il.co.eltevik.lupagroupa.ColorIds;

public class TileFrameView extends View {
	public Paint paint;
	public Path path;
	public float fraction;
	public int startColor, endColor;
	public TileFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	/** initialize view */
	public final void initView(){
		Resources res = getResources();
		startColor = res.getColor(ColorIds.tileFrameStartColor);
		endColor = res.getColor(ColorIds.tileFrameEndColor);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		path = new Path();
		// By default the frame is 3.5% of the view size and black.
		setFraction(0.035f, Color.BLACK);
	}
	/**
	 * @param fraction, frame thickness as a fraction of the view size
	 * @param main, background color
	 */
	public void setFraction(float fraction, int main){
		this.fraction = fraction;
		paint.setColor(main);
	}
	/**
	 * onDraw callback
	 */
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		Paint p = paint;
		int w = getWidth(), h = getHeight();
		// With w 400, h 200 and fraction 0.035, the side bars are 14 wide, the top and bottom bars
		// 7 tall, and the bevel depth is 5 horizontally and 2.5 vertically.
		float
			vertSide = w * fraction,
			horizSide = h * fraction,
			hFracCorn = w * 0.0125f,
			vFracCorn = h * 0.0125f,
			vBot = h - horizSide,
			hRight = w - vertSide;
		// Removes the gradient left over from the previous draw so the frame rectangles are
		// painted solid.
		p.setShader(null);
		canvas.drawRect(0, 0, vertSide, h, p);
		canvas.drawRect(hRight, 0, w, h, p);
		// The top and bottom bars span only the space between the side bars, so the corners are
		// not painted twice.
		canvas.drawRect(vertSide, 0, hRight, horizSide, p);
		canvas.drawRect(vertSide, vBot, hRight, h, p);
		float colorLeft=vertSide, colorRight=vertSide+hFracCorn, colorTop=horizSide, colorBottom=horizSide+vFracCorn;
		LinearGradient shader;
		// The left bevel fades from startColor at the frame edge to endColor one bevel depth
		// inward. CLAMP holds endColor beyond that point.
		shader = new LinearGradient(colorLeft, 0, colorRight, 0, startColor, endColor, Shader.TileMode.CLAMP);
		p.setShader(shader);
		Path path = this.path;
		path.reset();
		path.moveTo(vertSide, horizSide);
		path.lineTo(vertSide, vBot);
		path.lineTo(colorRight, vBot-vFracCorn);
		path.lineTo(colorRight, horizSide+vFracCorn);
		path.close();
		canvas.drawPath(path, p);
		// colorLeft keeps this value for the top and bottom trapezoids below, where it marks their
		// inner right corner.
		colorLeft = hRight-hFracCorn;
		colorRight = hRight;
		// The colour order is reversed so that the right bevel also has startColor at the frame
		// edge.
		shader = new LinearGradient(colorLeft, 0, colorRight, 0, endColor, startColor, Shader.TileMode.CLAMP);
		p.setShader(shader);
		path.reset();
		path.moveTo(hRight, horizSide);
		path.lineTo(hRight, vBot);
		path.lineTo(colorLeft, vBot-vFracCorn);
		path.lineTo(colorLeft, horizSide+vFracCorn);
		path.close();
		canvas.drawPath(path, p);
		colorTop = horizSide;
		colorBottom = horizSide + vFracCorn;
		// The top bevel uses a vertical gradient running downward from the frame edge, and the
		// bottom bevel below reverses it in the same way.
		shader = new LinearGradient(0, colorTop, 0, colorBottom, startColor, endColor, Shader.TileMode.CLAMP);
		p.setShader(shader);
		path.reset();
		path.moveTo(vertSide, horizSide);
		path.lineTo(hRight, horizSide);
		path.lineTo(colorLeft, colorBottom);
		path.lineTo(vertSide+hFracCorn, colorBottom);
		path.close();
		canvas.drawPath(path, p);
		colorTop = vBot - vFracCorn;
		colorBottom = vBot;
		shader = new LinearGradient(0, colorTop, 0, colorBottom, endColor, startColor, Shader.TileMode.CLAMP);
		p.setShader(shader);
		path.reset();
		path.moveTo(vertSide, vBot);
		path.lineTo(hRight, vBot);
		path.lineTo(colorLeft, colorTop);
		path.lineTo(vertSide+hFracCorn, colorTop);
		path.close();
		canvas.drawPath(path, p);
	}

}
