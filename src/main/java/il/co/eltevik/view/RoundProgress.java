/*
 * Draws a circular progress ring: a full track circle, an arc swept clockwise from the top by the
 * fraction a PredictInterpolator returns for the current time, and that fraction as a whole
 * percentage in the centre. start creates the timer. Each onDraw samples it and calls invalidate
 * again until the timer reports finished, and at that point a pending finish Runnable runs once.
 * stop and setProgress act on the timer, so start has to be called first.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import il.co.eltevik.lupagroupa.StyleableIds;

import app.util.PredictInterpolator;

public class RoundProgress extends View {
	public PredictInterpolator timer;
	public Runnable finishRunnable;
	public int progressColor, trackColor;
	public float strokeWidth, textSize;
	public RoundProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta=context.getTheme().obtainStyledAttributes(attrs,
				StyleableIds.roundProgressAttrs,
			    0, 0);
		try{
			progressColor = ta.getColor(StyleableIds.roundProgressColor, 0);
			trackColor = ta.getColor(StyleableIds.roundProgressTrackColor, 0);
			strokeWidth = ta.getDimension(StyleableIds.roundProgressStrokeWidth, 1f);
			textSize = ta.getDimension(StyleableIds.roundProgressTextSize, 12f);
		} finally{
			ta.recycle();
		}
	}
	/** start timer of progress */
	public void start(long duration){
		timer = new PredictInterpolator(duration);
		timer.start(System.currentTimeMillis());
		invalidate();
	}
	/** stops the timer at the current time */
	public void stop(){
		long now = System.currentTimeMillis();
		timer.stop(now);
	}
	/**
	 * draw the ring, the progress arc and the percentage text
	 */
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		float r, cx, cy;
		int w=getWidth(), h=getHeight();
		float strokeExt = strokeWidth/2f;
		// The radius is inset by half the stroke so the ring stays inside the view; for example, a
		// 200x160 view with stroke 10 gives r = 80 - 5 = 75.
		r = Math.min(w, h)/2f - strokeExt;
		/** define the color of the text paint */
		Paint paint = new Paint();
		paint.setColor(progressColor);
		/** define an text size of paint */
		paint.setTextSize(textSize);
		/** define an text position */
		paint.setTextAlign(Paint.Align.CENTER);
		int progressPosition = 0;
		Paint strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(trackColor);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setAntiAlias(true);
		cx = w/2;
		cy = h/2;
		canvas.drawCircle(cx, cy, r, strokePaint);
		float progress=0;
		if( timer!=null ){
			progress = timer.interpolate(System.currentTimeMillis());
			strokePaint.setColor(progressColor);
			RectF rect = new RectF(cx-r, cy-r, cx+r, cy+r);
			// A start angle of -90 is the top of the circle, so progress 0.25 sweeps 90 degrees to
			// the 3 o'clock position.
			canvas.drawArc(rect, -90f, progress*360f, false, strokePaint);
			if( timer.isFinished() ){
				if( finishRunnable!=null ){
					finishRunnable.run();
					// Cleared after running so that later redraws of a finished timer do not
					// repeat the callback.
					finishRunnable = null;
				}
			}else{
				// Schedules another frame, which keeps the arc animating while the timer runs.
				invalidate();
			}
		}
		float textHeight = paint.descent() + paint.ascent();
		// ascent is negative, so half of -(descent+ascent) moves the baseline down far enough to
		// centre the glyphs vertically on cy.
		float textOffset = -textHeight / 2f;
		progressPosition = (int)(textOffset + cy);
		// The cast truncates, so 0.999 shows as 99%.
		int progressInt = (int)(progress * 100);
		String text = progressInt + "%";
		canvas.drawText(text, cx, progressPosition, paint);
	}
	public void setFinishRunnable(Runnable r){
		// If the timer has already finished, the runnable runs at once, because onDraw would no
		// longer fire it.
		if( timer!=null && timer.isFinished() && r!=null ){
			r.run();
			return;
		}
		this.finishRunnable = r;
	}
	public void setProgress(float p){
		timer.setPoint(System.currentTimeMillis(), p);
	}
}
