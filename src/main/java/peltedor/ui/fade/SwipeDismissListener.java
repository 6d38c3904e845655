/*
 * Ends a horizontal swipe over a LayerContainerRecyclerView by either dismissing the layout with a
 * shrink animation or returning its children to rest. onSwipe acts only when the layout's first
 * child is a LayerContainer. A drag past 35% of the measured width scales that child down to
 * nothing and then invokes the layout's onDismissed callback; any shorter drag resets every child
 * and marks horizontal scrolling inactive.
 */
package peltedor.ui.fade;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.core.view.r0_2;

import animation.AnimationEndListener;

import com.fentavio.peltedor.verticalfeed.layer.LayerContainer;
import com.fentavio.peltedor.verticalfeed.layer.LayerContainerRecyclerView;

import app.image2.RecyclerSwipeListener;
import app.image2.ViewUtils;

import java.util.Iterator;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SwipeDismissListener - A class for handling swipe dismiss events
 * implements RecyclerSwipeListener.SwipeCallback
 */
public final class SwipeDismissListener implements RecyclerSwipeListener.SwipeCallback {

    @NotNull
    public final LayerContainerRecyclerView layout;

    public SwipeDismissListener(@NotNull LayerContainerRecyclerView layout) {
        this.layout = layout;
    }

    @Override
    public void onSwipe(float x, @NotNull MotionEvent motionEvent) {
        View peltedorLayerView;

        View firstChild = layout.getChildAt(0);
        // Covers an empty layout too, since getChildAt returns null and null is never an instance;
        // the swipe then ends with nothing reset.
        if (!(firstChild instanceof LayerContainer)) {
            peltedorLayerView = null;
        } else {
            peltedorLayerView = firstChild;
        }

        if (peltedorLayerView == null) {
            return;
        }

        // The distance is rawX minus x, so only a positive difference, a drag toward the right,
        // can pass; with a measured width of 1000 it must exceed 350 px.
        if (motionEvent.getRawX() - x > (float) layout.getMeasuredWidth() * 0.35f) {
            Integer currentIndex = layout.getPeltedorCurrentIndex$peltedor_release();
            // Pivots at the left edge when the current index is the last story and at the right
            // edge otherwise, vertically centered; a null index counts as not last.
            float xPivotValue = (currentIndex != null && (currentIndex == layout.getStories().size() - 1)) ? 0f : (float) layout.getWidth();

            ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.ABSOLUTE, xPivotValue, Animation.ABSOLUTE, (float) (layout.getHeight() / 2));
            scaleAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(@Nullable Animation animation) {
                    // Runs once the 200 ms scale has finished, so the dismiss callback fires only
                    // after the child has shrunk to zero.
                    layout.getOnDismissed$peltedor_release().invoke();
                }
            });
            scaleAnimation.setDuration(200L);
            Unit unit = Unit.INSTANCE;
            peltedorLayerView.startAnimation(scaleAnimation);
        } else {
            // Each view the iterator yields is reset, so a short drag leaves no child displaced.
            Iterator<View> iterator = r0_2.a(layout).iterator();
            while (iterator.hasNext()) {
                View child = iterator.next();
                ViewUtils.reset(child);
            }

            layout.setHorizontalScrollActive$peltedor_release(false);
        }
    }
}
