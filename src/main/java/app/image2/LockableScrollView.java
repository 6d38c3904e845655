/*
 * Scroll view that scrolls only while scrollable is true; the field starts false, so the view is
 * locked until setScrollable(true).
 */
package app.image2;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LockableScrollView extends ScrollView {

    public boolean scrollable;

    public LockableScrollView(@NotNull Context context) {
        super(context);
    }

    public final void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(@Nullable MotionEvent ev) {
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        }

        // While locked, touches are never intercepted, so children receive them.
        return false;
    }

    @Override
    public boolean onTouchEvent(@NotNull MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(ev);
        }

        // On a locked view the down event returns false, so the view does not claim the gesture;
        // every other action always reaches the default handling.
        return scrollable && super.onTouchEvent(ev);
    }
}
