/*
 * Turns GestureDetector callbacks into tap records and scroll calls for its TouchListener. onDown
 * clears earlier state, remembers the hit view and time and creates a pending long press;
 * onSingleTapConfirmed and onDoubleTap send a TouchRecord with that view and time to recordTouch,
 * while onScroll and onFling go to the listener's scroll detector when scroll events are enabled.
 * Each callback other than onDown ends by clearing that state, so later callbacks see a null
 * downView until the next down.
 */
package com.lanviza.modules.capture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanviza.events.ViewEvent;
import com.lanviza.helpers.views.ViewTreeBuilder;

class TouchGestureHandler extends GestureDetector.SimpleOnGestureListener {

    final TouchListener listener;
    final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    boolean longPressed = false;
    /**
     * Created by rememberDown on each accepted down and dropped by clearPending; only
     * onSingleTapConfirmed runs it.
     */
    private TouchListener.CancelableRunnable pendingLongPress;
    private View downView;
    private long downTime;

    TouchGestureHandler(TouchListener listener) {
	this.listener = listener;
    }

    private void rememberDown(final MotionEvent ev) {
	// Later gesture callbacks may not carry the original down event,
	// so keep the down target and time for them
	downView = TouchListener.targetViewOf(listener, ev);
	// Wall-clock time of the down, reused as the timestamp of any tap record and passed to the
	// scroll detector and the pending long press.
	downTime = System.currentTimeMillis();

	pendingLongPress = new PendingLongPress(this, downTime);
    }

    /**
     * Resets per-gesture state so a record never carries the view of an earlier gesture; downTime
     * is left as is but is only read alongside downView.
     */
    private void clearPending() {
	if (pendingLongPress != null) {
	    pendingLongPress.cancel();
	    pendingLongPress = null;
	}

	longPressed = false;
	downView = null;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
	if (TouchListener.mutedFlag(listener) || TouchListener.destroyedFlag(listener)) {
	    clearPending();
	    return true;
	}

	listener.recordTouch(e, new TouchListener.TouchRecord(
		ViewEvent.GestureType.DOUBLE,
		downView,
		downTime,
		e.getRawX(),
		e.getRawY()
	));

	clearPending();
	return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
	clearPending();
	return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
	if (TouchListener.mutedFlag(listener) || TouchListener.destroyedFlag(listener)) {
	    clearPending();
	    return true;
	}

	clearPending();
	rememberDown(e);

	if (TouchListener.stateProviderOf(listener).isScrollEventsEnabled())
	    TouchListener.scrollDetectorOf(listener).down(ViewTreeBuilder.hitTestChild(downView, (int) e.getRawX(), (int) e.getRawY()), e, downTime);
	return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

	if (TouchListener.mutedFlag(listener) || TouchListener.destroyedFlag(listener)) {
	    clearPending();
	    return true;
	}

	if (TouchListener.stateProviderOf(listener).isScrollEventsEnabled())
	    TouchListener.scrollDetectorOf(listener).fling(e1, velocityX, velocityY);

	clearPending();
	return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	if (TouchListener.mutedFlag(listener) || TouchListener.destroyedFlag(listener)) {
	    clearPending();
	    return true;
	}

	if (TouchListener.stateProviderOf(listener).isScrollEventsEnabled())
	    TouchListener.scrollDetectorOf(listener).scroll(e1, distanceX, distanceY);

	clearPending();
	return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

	if (TouchListener.mutedFlag(listener) || TouchListener.destroyedFlag(listener)) {
	    clearPending();
	    return true;
	}

	// The pending long press is run before the type is chosen, so any change it makes to
	// longPressed is seen below: true records LONG, false records SHORT.
	if (pendingLongPress != null) {
	    pendingLongPress.run();
	}

	listener.recordTouch(e, new TouchListener.TouchRecord(
		longPressed ? ViewEvent.GestureType.LONG : ViewEvent.GestureType.SHORT,
		downView,
		downTime,
		e.getRawX(),
		e.getRawY()
	));

	clearPending();
	return true;
    }
}
