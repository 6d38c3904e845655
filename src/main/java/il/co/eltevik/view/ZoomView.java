/*
 * Turns one- and two-finger touches on this frame into scale and translation of its first child
 * view. onTouch finds the touch center (the midpoint for two pointers) and the distance between
 * the two pointers. It creates a ZoomTracker on the first touch, switches it between pan and pinch
 * modes as the pointer count changes, records positions on move events and applies the tracker to
 * child 0. Up, second-pointer-up and cancel events drop the tracker and reset the child to scale 1
 * with no translation. The listener is told the current state on down events and Ended when the
 * gesture ends.
 */
package il.co.eltevik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.Loggy;

public class ZoomView extends FrameLayout implements View.OnTouchListener {

	public static enum ZoomState {
		Started,
		Move,
		Ended;
	}

	public interface ZoomListener {
		void onZoomStateChanged(final ZoomState state);
	}

	/**
	 * Null while no gesture is active; onTouch creates it on a touch and clearTracer sets it back
	 * to null.
	 */
	private ZoomTracker tracer = null;

	private ZoomState state = ZoomState.Ended;

	private ZoomListener listener = null;

	/**
	 * start is the gesture anchor and last the latest center. offset absorbs jumps in the center
	 * when the mode switches. scale holds the zoom from earlier pinch segments, and span/startSpan
	 * is the ratio of the current pinch.
	 */
	private static class ZoomTracker {
		float startX;
		float startY;
		float lastX;
		float lastY;
		float startSpan;
		float span;
		float scale;
		float offsetX;
		float offsetY;
		boolean twoFingers;

		private ZoomTracker(float startX, float startY, float lastX, float lastY, float offsetX, float offsetY, float startSpan, float span,
							float scale, boolean twoFingers) {
			this.startX = startX; this.startY = startY; this.lastX = lastX; this.lastY = lastY;
			this.offsetX = offsetX; this.offsetY = offsetY;
			this.startSpan = startSpan; this.span = span; this.scale = scale; this.twoFingers = twoFingers;
		}

		/**
		 * Both spans are 1, so the pinch ratio stays 1 and only translation changes until a second
		 * finger arrives.
		 */
		static ZoomTracker startPan(float x, float y) {
			return new ZoomTracker(x, y, x, y, 0, 0, 1, 1, 1, false);
		}

		/**
		 * Spans are kept at 5 or more so the ratio span/startSpan never divides by a near-zero
		 * distance.
		 */
		static ZoomTracker startPinch(float x, float y, float span) {
			if (span < 5f) span = 5f;
			return new ZoomTracker(x, y, x, y, 0, 0, span, span, 1, true);
		}

		static void applyTracerToView(ZoomTracker tracer, View view) {
			if (view == null) return;

			if (tracer == null) {
				view.setScaleX(1);
				view.setScaleY(1);
				view.setTranslationX(0);
				view.setTranslationY(0);
			} else {
				tracer.applyToView(view);
			}
		}

		/**
		 * Only child 0 is transformed; an empty group is left alone.
		 */
		static void applyTracerToGroup(ZoomTracker tracer, ViewGroup group) {
			if (group == null || group.getChildCount() <= 0) return;

			View zoomView = group.getChildAt(0);
			applyTracerToView(tracer, zoomView);
		}

		/**
		 * A span under 5 is ignored, so one-finger moves (span 0) keep the last pinch ratio.
		 */
		void updateTouch(float x, float y, float span) {
			lastX = x; lastY = y;
			if (span >= 5f) {
				this.span = span;
			}
		}

		/**
		 * Runs once, on the switch from pinch to one finger. Folding lastX - x into the offset
		 * keeps lastX + offsetX unchanged, so the view does not jump: with last midpoint 200,
		 * offset 0 and the finger at 150, the offset becomes 50, and once updateTouch sets last to
		 * 150 the sum is still 200. The zoom ratio is kept.
		 */
		void movePan(float x, float y) {
			if (!twoFingers) return;

			offsetX = lastX + offsetX - x;
			offsetY = lastY + offsetY - y;

			// Change tracker mode to pan.
			twoFingers = false;
		}

		/**
		 * On the switch from one finger to two, the current ratio is folded into scale and the
		 * ratio restarts at 1. For example, scale 1 with span 300 over startSpan 150 becomes scale
		 * 2. The offset is corrected in the same way as in movePan.
		 */
		void rescale(float x, float y, float span) {
			if (twoFingers) return;

			// Cancel panning and reset center to compensate previous translation.
			if (span < 5f) span = 5f;
			offsetX = lastX + offsetX - x;
			offsetY = lastY + offsetY - y;
			this.scale *= this.span / this.startSpan;
			this.startSpan = this.span = span;

			// Change tracker mode to pinch.
			twoFingers = true;
		}

		void applyToView(View v) {
			// Update view scale.
			float scale = this.scale * (span / startSpan);
			// Zooming out below the original size is not shown.
			if (scale < 1) scale = 1;

			// Applied scale grows at half the rate of the pinch zoom.
			float scaleX = 1f + (scale - 1) / 2;
			// For example, an effective scale of 3 gives a displayed scale of 2.
			v.setScaleX(scaleX);
			v.setScaleY(scaleX);

			// Update view translation (panning).
			v.setTranslationX((lastX + offsetX - startX) * scaleX);
			v.setTranslationY((lastY + offsetY - startY) * scaleX);
		}

		@NonNull
		@Override
		public String toString() {
			return "{ fingers: " + (twoFingers ? 2 : 1) + " zoom: " + span + " / " + startSpan + " * " + scale + " center: ( " + startX + ", " + startY + " ) prev: ( " + lastX + ", " + lastY + " ) corr: (" + offsetX + ", " + offsetY + " ) }";
		}
	}

	// ==============================================================================
	//  Control methods
	// ==============================================================================

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	private void setup(Context context) {
		// Every touch on this frame goes to onTouch.
		setOnTouchListener(this);
	}


	/**
	 * Drops any gesture and returns the child to scale 1 with no translation.
	 */
	public void reset() {
		clearTracer();
	}

	private void clearTracer() {
		tracer = null;
		ZoomTracker.applyTracerToGroup(null, this);
	}

	// ==============================================================================
	//  Touch events
	// ==============================================================================

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// These stay at zero if there are no pointers; a span of 0 is below 5, so updateTouch
		// keeps the previous span.
		float x = 0, y = 0, span = 0;

		// Handle touch events.
		int finger = motionEvent.getPointerCount();
		if (finger >= 2) {
			// Get zoom and center of two fingers.
			float x0 = motionEvent.getX(0);
			float x1 = motionEvent.getX(1);
			float y0 = motionEvent.getY(0);
			float y1 = motionEvent.getY(1);
			x = (x0 + x1) / 2;
			y = (y0 + y1) / 2;
			// Distance between the first two pointers; for example, (0,0) and (30,40) give 50.
			span = (float) Math.sqrt((x0 - x1)*(x0 - x1) + (y0 - y1)*(y0 - y1));

			if (tracer != null) {
				tracer.rescale(x, y, span);
			} else {
				// A pinch narrower than 5 px starts no tracker.
				if (span >= 5f) {
					tracer = ZoomTracker.startPinch(x, y, span);
					state = ZoomState.Started;
				}
			}
		} else if (finger == 1) {
			x = motionEvent.getX(0);
			y = motionEvent.getY(0);
			if (tracer != null) {
				// Acts only if the tracker was pinching.
				tracer.movePan(x, y);
			} else {
				tracer = ZoomTracker.startPan(x, y);
				state = ZoomState.Started;
			}
		}

		// Don't care about position if this is an "up" event.
		if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE && tracer != null) {
			// Only move events feed positions; down and up positions are never recorded.
			tracer.updateTouch(x, y, span);
		}
		Loggy.debug("ZoomView", "onTouch: counter = " + finger + " action = " + motionEvent.getActionMasked() + " tracer = " + tracer);

		// Handle "up" events to disable zoom mode.
		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				// This is Started when this event created the tracker, otherwise the state left by
				// earlier events.
				if (listener != null) listener.onZoomStateChanged(state);
				break;

			case MotionEvent.ACTION_MOVE:
				if (tracer != null) {
					state = ZoomState.Move;
					ZoomTracker.applyTracerToGroup(tracer, this);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_2_UP:
				state = ZoomState.Ended;
				clearTracer();
				if (listener != null) listener.onZoomStateChanged(state);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// The gesture ends only when the pointer count is one or less.
				if (finger <= 1) {
					state = ZoomState.Ended;
					clearTracer();
					if (listener != null) listener.onZoomStateChanged(state);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				state = ZoomState.Ended;
				clearTracer();
				if (listener != null) listener.onZoomStateChanged(state);
				break;
		}

		// Consumes every event so that this view keeps receiving the rest of the gesture.
		return true;
	}

	// ==============================================================================
	//  Setters
	// ==============================================================================

	public void setListener(ZoomListener listener) {
		this.listener = listener;
	}
}
