/*
 * A horizontal drag control that maps an integer progress from 0 to 100, with 50 as neutral, to a
 * signed angle, and draws it as rows of dots with the angle in degrees at the centre.
 * AngleTouchListener turns horizontal drag distance into progress changes. It calls updateAngle
 * unconfirmed while moving and confirmed on release, and updateAngle forwards the value to the
 * OnValueChangeListener. setAlignAngle goes the other way and derives progress from an angle.
 * progress and position are state shared by the listener, drawing and the setters.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import il.co.eltevik.lupagroupa.StyleableIds;

public class RulerView extends View {

	public PointF touchOrigin = new PointF();
	public float dotRadius, dotSpacing, position;
	public int tickCount, progress, highlightColor, tickColor;
	public float textSize;
	public OnValueChangeListener listener;

	public RulerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public final void readAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.rulerViewAttrs, 0, 0);
		try {
			dotRadius = ta.getDimension(StyleableIds.rulerViewDotRadius, 10);
			dotSpacing = ta.getDimension(StyleableIds.rulerViewDotSpacing, 20);
			tickCount = ta.getInteger(StyleableIds.rulerViewTickCount, 5);
			highlightColor = ta.getColor(StyleableIds.rulerViewHighlightColor, -4340534);
			tickColor = ta.getColor(StyleableIds.rulerViewTickColor, -9998991);
			textSize = ta.getDimension(StyleableIds.rulerViewTextSize, 50);
		} finally {
			ta.recycle();
		}
		position = 0;
		setOnTouchListener(new AngleTouchListener());
	}

	public final void updateAngle(int progress, boolean confirm) {
		// Progress 50 maps to zero. With the default tickCount of 5 the divisor is 9, so progress
		// 59 gives 1.0 and progress 100 gives about 5.56.
		float angle = (float) (progress - 50) / (float) (2 * tickCount - 1);
		if (position != angle) {
			position = angle;
			// Beyond plus or minus tickCount the angle is truncated toward zero to a whole number,
			// so 5.56 becomes 5.
			if (position > tickCount || position < -tickCount)
				position = (int) position;
		}
		if (listener != null)
			listener.onValueChanged(position, confirm);
	}

	public class AngleTouchListener implements OnTouchListener {

		public int startProgress;

		public AngleTouchListener() {}

		@Override
		public boolean onTouch(View view, MotionEvent e) {
			PointF point = new PointF(e.getX(), e.getY());
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchOrigin.set(point);
				startProgress = progress;
				break;
			case MotionEvent.ACTION_MOVE:
				float width = view.getWidth(), wid = width / 1.5f;
				int moveRange = (int) wid;
				// Drag distance is scaled so that moving two thirds of the view width equals 100
				// progress steps; for example, width 600 gives moveRange 400, so a 40px drag adds
				// 10.
				int moveProgress = (int) (100 * (point.x - touchOrigin.x) / moveRange);
				int newProgress = progress;
				if (moveProgress != 0) {
					// The offset is added to progress, which only changes on release, so each move
					// is measured from the value the gesture started with.
					newProgress = progress + moveProgress;
					if (newProgress > 100)
						newProgress = 100;
					if (newProgress < 0)
						newProgress = 0;
				}
				// startProgress here tracks the last value sent, so the listener fires only when
				// the clamped value actually changes.
				if (newProgress != startProgress) {
					updateAngle(newProgress, false);
					invalidate();
					startProgress = newProgress;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Release commits the last moved value into progress and reports it with confirm
				// set to true.
				progress = startProgress;
				updateAngle(startProgress, true);
				break;
			}
			return true;
		}
	}

	public void reset() {
		progress = 50;
		position = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight(), w = getWidth();
		/** define the color of the text paint */
		Paint paint = new Paint();
		paint.setColor(tickColor);
		/** define an text size of paint */
		paint.setTextSize(textSize);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		/** define an text position */
		paint.setTextAlign(Paint.Align.CENTER);

		Paint dotPaint = new Paint();
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(tickColor);
		dotPaint.setAntiAlias(true);

		Paint hlPaint = new Paint();
		hlPaint.setStyle(Paint.Style.FILL);
		hlPaint.setColor(highlightColor);
		hlPaint.setAntiAlias(true);

		float spacing = dotSpacing + 2 * dotRadius;
		float offset = 2 * dotRadius;
		for (int i = 0; i < tickCount; i++) {
			// Dots are drawn inward from both edges, spaced one dotSpacing plus one diameter
			// apart. The innermost dot on each side (i = tickCount-1) uses the highlight colour.
			canvas.drawCircle(offset + i * spacing, h / 2, dotRadius, (i == tickCount - 1) ? hlPaint : dotPaint);
			canvas.drawCircle(w - i * spacing - offset, h / 2, dotRadius, (i == tickCount - 1) ? hlPaint : dotPaint);
		}

		// For angles with a magnitude of 1 or more, a double-size marker covers the dot for the
		// whole part of the angle. A value of 1 lands on the innermost dot and tickCount on the
		// outermost, on the right for positive angles and on the left for negative ones.
		if (position <= -1 || position >= 1) {
			float animPosition = 0;
			if (position > 0) {
				animPosition = w - (tickCount - (int) position) * spacing - offset;
			} else {
				animPosition = offset + (tickCount + (int) position) * spacing;
			}
			canvas.drawCircle(animPosition, h / 2, 2 * dotRadius, dotPaint);
		}

		// The text shows the angle negated and rounded to one decimal; for example, position 1.26
		// gives round(-12.6) = -13, which is shown as -1.3 followed by a degree sign.
		float positionInt = Math.round(position * -10);
		positionInt = positionInt / 10;
		// Shifts the baseline by half the text height so the label sits vertically centred.
		int textHeight = (int) (h / 2 - (paint.descent() + paint.ascent()) / 2);
		canvas.drawText(String.format("%.1f", positionInt) + '\u00b0', w / 2, textHeight, paint);
	}

	public void setAlignAngle(float angle) {
		position = angle;
		if (angle < 0) {
			// This is the inverse of the updateAngle mapping; with tickCount 5, angle 1.0 gives
			// progress 59.
			progress = Math.round(angle * (2 * tickCount - 1)) + 50;
		} else {
			progress = Math.round(angle * (2 * tickCount - 1)) + 50;
		}
		invalidate();
	}

	public void setListener(OnValueChangeListener listener) {
		this.listener = listener;
	}

	public interface OnValueChangeListener {
		public void onValueChanged(float newValue, boolean confirm);
	}

}
