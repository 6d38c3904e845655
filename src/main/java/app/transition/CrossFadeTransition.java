/*
 * Fades a new Drawable in over whatever the view shows now, for duration milliseconds, by
 * installing a two-layer TransitionDrawable.
 */
package app.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class CrossFadeTransition implements Transition<Drawable> {
    public final boolean crossFade;
    public final int duration;

    public CrossFadeTransition(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    @Override
    public boolean transition(Drawable drawable, Transition.ViewAdapter viewAdapter) {
        Drawable currentDrawable = viewAdapter.getCurrentDrawable();
        // With no current drawable, the fade starts from transparent.
        if (currentDrawable == null) {
            currentDrawable = new ColorDrawable(Color.TRANSPARENT);
        }
        // Layer order matters: startTransition fades from the first layer to the second, so the
        // new drawable ends on top.
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{currentDrawable, drawable});
        // With cross-fading off, the old drawable stays opaque underneath while the new one fades
        // in.
        transitionDrawable.setCrossFadeEnabled(this.crossFade);
        transitionDrawable.startTransition(this.duration);
        viewAdapter.setDrawable(transitionDrawable);
        // true reports that the view's drawable was replaced here.
        return true;
    }
}
