/*
 * At animation start, runs the TransitionDrawable's fade from its first to its second layer over
 * 600 ms and makes the overlay's view visible, so the fade and the attached animation begin
 * together.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.TransitionDrawable;

import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerOverlay;

import org.jetbrains.annotations.Nullable;

public final class TransitionStartListener extends AnimatorListenerAdapter {
        public final TransitionDrawable transition;
        public final StoryLayerOverlay view;

        public TransitionStartListener(TransitionDrawable transitionDrawable, StoryLayerOverlay overlay) {
            this.transition = transitionDrawable;
            this.view = overlay;
        }

        @Override
        public void onAnimationStart(@Nullable Animator animation) {
            this.transition.startTransition(600);
            // The value 0 equals View.VISIBLE.
            StoryLayerOverlay.getOverlayView(this.view).setVisibility(0);
        }
}
