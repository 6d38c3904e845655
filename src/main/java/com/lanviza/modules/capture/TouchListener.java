/*
 * Wraps a window's Window.Callback so input can be observed and then passed on unchanged.
 * installTouchListener registers one listener per decor view in weak maps, makes it the window
 * callback, adds it as a global focus listener and posts creation of a GestureDetector. Each touch
 * is queued as a raw coordinate map through recordTouch and fed to the detector, whose
 * TouchGestureHandler calls back into recordTouch with tap records and into ScrollDetector for
 * scrolls; selected keys and EditText focus changes are queued too. mute suspends recording, and
 * quit restores the previous callback and unregisters the window.
 */
package com.lanviza.modules.capture;

import android.content.Context;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.lanviza.Constants;
import com.lanviza.events.Event;
import com.lanviza.events.ViewEvent;
import com.lanviza.helpers.windows.RootViewFinder;
import com.lanviza.helpers.views.ViewFilter;
import com.lanviza.helpers.views.ViewTreeBuilder;
import com.lanviza.helpers.lifecycle.LeakSafeRunnable;
import com.lanviza.helpers.lifecycle.Muteable;
import com.lanviza.helpers.lifecycle.Stoppable;
import com.lanviza.queue.EventQueue;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Abstract only in findTargetView, which installTouchListener supplies; every Window.Callback
 * method forwards to delegate, and the touch, generic motion and key dispatch methods observe the
 * input first.
 */
public abstract class TouchListener implements Window.Callback, ViewTreeObserver.OnGlobalFocusChangeListener, Stoppable, Muteable {

    /**
     * Fallback delegate for windows that had no callback: returns false or null and does nothing,
     * so forwarding needs no null checks.
     */
    private static final Window.Callback emptyCallback = new Window.Callback() {
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return false;
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuOpened(int featureId, @NonNull Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuItemSelected(int featureId, @NonNull MenuItem item) {
            return false;
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {

        }

        @Override
        public void onContentChanged() {

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {

        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void onPanelClosed(int featureId, @NonNull Menu menu) {

        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return false;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback mode) {
            return null;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return null;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {

        }

        @Override
        public void onActionModeFinished(ActionMode mode) {

        }
    };

    /**
     * Maps a decor view to the view that installed the listener; a present key means that window
     * is already hooked, and weak keys let entries go once a decor view is collected.
     */
    private static final Map<View, View> hostViews = new WeakHashMap<View, View>();
    /**
     * Maps a decor view to its listener, read when installTouchListener is asked again for the
     * same window.
     */
    private static final Map<View, TouchListener> listenersByDecorView = new WeakHashMap<View, TouchListener>();

    /**
     * Find the gesture target View
     */
    private View findViewAt(final MotionEvent ev) {
        // Raw coordinates are screen-relative and are truncated to whole pixels before hit testing
        // from the window's target view.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();

        View root = findTargetView();
        return ViewTreeBuilder.hitTest(root, x, y);
    }

    private void enqueueEvent(Map<String, Integer> dataMap) {
        // Wraps a raw touch or key map; the map's "t" entry, 0 or 1, tells the two apart.
        Event event = new Event(3, dataMap);
        eventQueue.add(event);
    }

    /**
     * Snapshot of one recognised gesture from TouchGestureHandler: its type, the view and time of
     * its down, and the raw position of the event that completed it.
     */
    static class TouchRecord {
	private ViewEvent.GestureType type;
	private View view;
	private long timestamp;
	private float rawX;
	private float rawY;

	public TouchRecord(ViewEvent.GestureType type, View view, long timestamp, float rawX, float rawY) {
	    this.type = type;
	    this.view = view;
	    this.timestamp = timestamp;
	    this.rawX = rawX;
	    this.rawY = rawY;
	}

	public long getTime() {
	    return timestamp;
	}

	public View getView() {
	    return view;
	}

	public ViewEvent.GestureType getType() {
	    return type;
	}

	public float getRawX() {
	    return rawX;
	}

	public float getRawY() {
	    return rawY;
	}
    }

    /**
     * With a null record, as from dispatchTouchEvent, it hit tests the event and queues a raw map;
     * with a record, it queues a ViewEvent of the gesture type for the record's view, timed by the
     * down. A record whose view ViewFilter ignores is dropped and the event falls back to the raw
     * map.
     */
    final void recordTouch(MotionEvent originalEvent, TouchRecord gestureRecord) {
	try {
	    View targetView = gestureRecord != null ? gestureRecord.getView() : findViewAt(originalEvent);
	    // No target, including a record whose down view was already cleared, means nothing at all
	    // is queued.
	    if (targetView == null)
		return;

	    if (ViewFilter.isIgnored(targetView)) {
		gestureRecord = null;
	    }

	    // A record that passes the filter while user interactions are disabled matches neither
	    // branch and is discarded.
	    if (gestureRecord != null && stateProvider.isUserInteractionsEnabled()) {
		eventQueue.add(new ViewEvent(targetView,
			gestureRecord.getType(),
			stateProvider.isHiddenInLayout(targetView),
			stateProvider.isRecordingViewTree(),
			gestureRecord.getRawX(),
			gestureRecord.getRawY()),
		    gestureRecord.getTime()
		);
	    } else if (gestureRecord == null) {
		float rawX = originalEvent.getRawX();
		float rawY = originalEvent.getRawY();
		// Coordinates are scaled, then truncated: rawX 540.8 with scaling 0.5 gives 270.4 and so x
		// 270.
		int scaledX = (int) (rawX * stateProvider.getVideoScaling());
		int scaledY = (int) (rawY * stateProvider.getVideoScaling());

		Map<String, Integer> dataMap = new HashMap<String, Integer>(4);
		dataMap.put("t", 0);
		// act is the unmasked MotionEvent action, so down, move and up each produce their own map.
		dataMap.put("act", originalEvent.getAction());
		dataMap.put("x", scaledX);
		dataMap.put("y", scaledY);
		enqueueEvent(dataMap);
	    }
	} catch (Throwable e) {
	    Log.w(Constants.TAG, "TouchListener Exception: ", e);
	}
    }

    final private EventQueue eventQueue;
    /**
     * The window's previous callback; each Window.Callback method ends by forwarding to it, so the
     * app's own handling is unchanged.
     */
    final private Window.Callback delegate;
    /**
     * Null until the posted installGestureDetector runs, so the dispatch methods check it before
     * use.
     */
    private GestureDetector gestureDetector;
    final private WeakReference<Window> windowRef;
    final private TouchListenerStateProvider stateProvider;

    /**
     * Read by TouchGestureHandler through mutedFlag and destroyedFlag; destroyed is set only by
     * quit and never cleared.
     */
    private boolean muted = false;
    private boolean destroyed = false;

    /**
     * Handle scrolls
     */
    private ScrollDetector.ScrollListener scrollCallback = new ScrollDetector.ScrollListener() {
	@Override
	public void onScrollEvent(View scrollableView, List<ViewEvent.ViewItem> items, ViewEvent.ViewTree viewTree, long timestamp) {
	    // Scroll events are queued only when scroll events and user interactions are both enabled
	    // and the scrolled view is not ignored.
	    if (stateProvider.isScrollEventsEnabled() &&
		    stateProvider.isUserInteractionsEnabled() &&
		    !ViewFilter.isIgnored(scrollableView)) {
		eventQueue.add(new ViewEvent(scrollableView, items, viewTree,
			stateProvider.isHiddenInLayout(scrollableView),
			stateProvider.isRecordingViewTree()),
		    timestamp
		);
	    }
	}
    };
    /**
     * Field initializers run in textual order, so scrollCallback is already set when it is handed
     * to the detector here.
     */
    private ScrollDetector scrollDetector = new ScrollDetector(scrollCallback);

    /**
     * Recognize gestures and store last "DOWN" action
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new TouchGestureHandler(this);

    /**
     * Package-level accessors through which TouchGestureHandler reads this listener's private
     * state.
     */
    static TouchListenerStateProvider stateProviderOf(TouchListener listener) {
	return listener.stateProvider;
    }

    static View targetViewOf(TouchListener listener, MotionEvent ev) {
	return listener.findViewAt(ev);
    }

    static boolean mutedFlag(TouchListener listener) {
	return listener.muted;
    }

    static boolean destroyedFlag(TouchListener listener) {
	return listener.destroyed;
    }

    static ScrollDetector scrollDetectorOf(TouchListener listener) {
	return listener.scrollDetector;
    }

    /**
     * Default delegate receiver is no-op
     */
    public TouchListener(EventQueue eventQueue, WeakReference<Window> windowRef, TouchListenerStateProvider stateProvider, final Window.Callback delegate) {
	this.eventQueue = eventQueue;
	this.delegate = (delegate != null) ? delegate : emptyCallback;
	this.windowRef = windowRef;
	this.stateProvider = stateProvider;
    }

    /**
     * Installs a TouchListener which listen gestures and touch up/down events as
     * well as focuses events in given View's window. If a previous listener was
     * installed on that window, instead returns that one.
     */
    public static TouchListener installTouchListener(final View view, final EventQueue eventQueue, final TouchListenerStateProvider
	stateProvider) {
	final Window window = RootViewFinder.windowOf(view, true);
	if (window != null) {
	    // A new listener is installed only when the decor view is not yet registered and the view
	    // already has a handler to post to; otherwise the existing listener, if any, is returned
	    // below.
	    if (!hostViews.containsKey(window.getDecorView()) && view.getHandler() != null) {

		final WeakReference<Window> windowRef = new WeakReference<Window>(window);
		final TouchListener listener = new TouchListener(eventQueue, windowRef, stateProvider, window.getCallback()) {
		    @Override
		    protected View findTargetView() {

			// Resolves the target through hostViews on each lookup, so it follows the registered
			// view and yields null once the window or the entry is gone.
			Window window = windowRef.get();
			if (window != null) {
			    View decorView = window.getDecorView();
			    View hostView = hostViews.get(decorView);

			    if (hostView != null && hostView.getHandler() != null) {
				// Each lookup with a live host view posts two LeakSafeRunnable wrappers, holding
				// the host view and the window, each delayed by 2000 ms.
				hostView.postDelayed(new LeakSafeRunnable<View>(hostView), 2000);
				hostView.postDelayed(new LeakSafeRunnable<Window>(window), 2000);
			    }

			    return hostView;
			}
			return null;
		    }
		};

		// Both maps are keyed by the same decor view, and quit removes both entries together.
		hostViews.put(window.getDecorView(), view);
		listenersByDecorView.put(window.getDecorView(), listener);

		// Swapping the callback routes the window's input through this listener; the previous
		// callback was captured as delegate above.
		window.setCallback(listener);
		view.getViewTreeObserver().addOnGlobalFocusChangeListener(listener);
		try {
		    if (view.getHandler() != null) {
			// Gesture detection starts only when this runnable runs on the view's handler thread;
			// touches dispatched before that are queued as raw maps only.
			view.post(new Runnable() {
			    @Override
			    public void run() {
				listener.installGestureDetector(window.getContext().getApplicationContext());
			    }
			});
		    } else {
			Log.w(Constants.TAG, "Can't listen gestures due to handler being not ready yet on window: " + window.toString());
		    }
		} catch (Throwable e) {
		    Log.w(Constants.TAG, "Can't listen gestures for window: " + window.toString());
		} finally {
		    // Returning from finally hands back the new listener even when posting fails, since
		    // the callback and focus hook are already in place.
		    return listener;
		}
	    }
	}

	if (window != null) {
	  // Reached when the window is already hooked or the view has no handler yet; yields the
	  // registered listener, or null if none was installed.
	  return listenersByDecorView.get(window.getDecorView());
	}

	return null;
    }

    protected abstract View findTargetView();

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
	if (muted || destroyed)
	    return delegate.dispatchGenericMotionEvent(ev);

	if (gestureDetector != null) {
	    gestureDetector.onGenericMotionEvent(ev);
	}

	return delegate.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
	if (muted || destroyed)
	    return delegate.dispatchKeyEvent(event);

	// Only these system and hardware keys are recorded; all other keys, text input included, are
	// just forwarded.
	int[] specialKeys = {
	    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_MOVE_HOME,
	    KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOLUME_DOWN,
	    KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MENU,
	    KeyEvent.KEYCODE_ALL_APPS
	};

	for (int keyCode : specialKeys) {
	    // Each matching key event, down and up alike, queues one map with t 1, the action and the
	    // key code, and the key is forwarded either way.
	    if (keyCode == event.getKeyCode()) {
		try {
		    Map<String, Integer> dataMap = new HashMap<String, Integer>(4);
		    dataMap.put("t", 1);
		    dataMap.put("act", event.getAction());
		    dataMap.put("kc", event.getKeyCode());
		    enqueueEvent(dataMap);
		} catch (Exception ignored) {
		    // ignore ...
		}
		break;
	    }
	}

	return delegate.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
	return delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
	return delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent originalEvent) {
	if (muted || destroyed)
	    return delegate.dispatchTouchEvent(originalEvent);

	try {
	    // The raw touch is queued before the detector sees it, so any tap record the detector
	    // produces for this same event is queued after the raw map.
	    recordTouch(originalEvent, null);

	    if (gestureDetector != null) {
		gestureDetector.onTouchEvent(originalEvent);
	    }
	} catch(Throwable t) {
	    Log.e(Constants.TAG, "Exception during TouchListener dispatch", t);
	}

	// The delegate's result is returned, so this listener never consumes a touch itself.
	return delegate.dispatchTouchEvent(originalEvent);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
	return delegate.dispatchTrackballEvent(ev);
    }

    public void installGestureDetector(Context context) {
	gestureDetector = new GestureDetector(context.getApplicationContext(), gestureListener);
	gestureDetector.setOnDoubleTapListener(gestureListener);
	// The detector's own long-press callback is turned off, so TouchGestureHandler labels a
	// confirmed tap LONG or SHORT through its pending long press.
	gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean isMuted() {
	return muted;
    }

    @Override
    public void mute() {
	muted = true;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
	delegate.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
	delegate.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {
	delegate.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
	delegate.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
	return delegate.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
	return delegate.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
	delegate.onDetachedFromWindow();
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
	// Only EditText focus changes are recorded; moving focus between two EditText fields queues
	// FOCUS_LOST for the old one before FOCUS_GAINED for the new one.
	if (oldFocus instanceof EditText) {
	    eventQueue.add(new ViewEvent(
		    (EditText) oldFocus,
		    ViewEvent.FocusChange.FOCUS_LOST,
		    stateProvider.isHiddenInLayout(oldFocus),
		    stateProvider.isRecordingViewTree())
	    );
	}
	if (newFocus instanceof EditText) {
	    eventQueue.add(new ViewEvent(
		    (EditText) newFocus,
		    ViewEvent.FocusChange.FOCUS_GAINED,
		    stateProvider.isHiddenInLayout(newFocus),
		    stateProvider.isRecordingViewTree())
	    );
	}
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	return delegate.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
	return delegate.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
	delegate.onPanelClosed(featureId, menu);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
	delegate.onPointerCaptureChanged(hasCapture);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {
	return delegate.onPreparePanel(featureId, v, menu);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> list, Menu menu, int i) {
	delegate.onProvideKeyboardShortcuts(list, menu, i);
    }

    @Override
    public boolean onSearchRequested() {
	return delegate.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
	return delegate.onSearchRequested(searchEvent);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
	delegate.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
	delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback mode, int type) {
	return delegate.onWindowStartingActionMode(mode, type);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback mode) {
	return delegate.onWindowStartingActionMode(mode);
    }

    @Override
    public void quit() {
	// Set first so any input still reaching this instance is only forwarded from now on.
	destroyed = true;
	Window window = windowRef.get();

	if (window != null) {
	    window.setCallback(delegate);
	    View hostView = hostViews.get(window.getDecorView());
	    if (hostView != null) {
		ViewTreeObserver observer = hostView.getViewTreeObserver();
		// A ViewTreeObserver that is no longer alive throws on removal, so removal is skipped for
		// it.
		if (observer.isAlive()) {
		    observer.removeOnGlobalFocusChangeListener(this);
		}
	    }
	    // Dropping both entries lets installTouchListener hook this window again with a fresh
	    // listener.
	    hostViews.remove(window.getDecorView());
	    listenersByDecorView.remove(window.getDecorView());
	}

	if (scrollDetector != null) {
	    scrollDetector.cancel();
	}

	if (gestureDetector != null) {
	    // Only the detector's double-tap and context-click listeners are detached; the detector
	    // object itself stays referenced.
	    gestureDetector.setOnDoubleTapListener(null);
	    gestureDetector.setContextClickListener(null);
	}
    }

    @Override
    public void unmute() {
	muted = false;
    }

    /**
     * Supplies the live settings read on each recorded event; getVideoScaling multiplies raw touch
     * coordinates before they are queued.
     */
    public interface TouchListenerStateProvider {
	boolean isScrollEventsEnabled();

	boolean isHiddenInLayout(View view);

	boolean isUserInteractionsEnabled();

	boolean isRecordingViewTree();

	float getVideoScaling();
    }

    /**
     * Implemented by the pending long press in TouchGestureHandler: run before a confirmed tap is
     * recorded, cancelled when gesture state is cleared.
     */
    interface CancelableRunnable extends Runnable {
	void cancel();
    }
}
