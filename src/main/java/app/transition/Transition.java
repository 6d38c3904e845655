/*
 * Contract for placing a loaded resource on a view through an adapter that gets and sets its
 * drawable.
 */
package app.transition;

import android.graphics.drawable.Drawable;

public interface Transition<R> {

    interface ViewAdapter {
        Drawable getCurrentDrawable();

        void setDrawable(Drawable drawable);
    }

    boolean transition(R resource, ViewAdapter viewAdapter);
}
