/*
 * Makes the overlay's view visible at the moment the attached animation starts, so the animation
 * plays on a view that is already shown. Because it extends AnimatorListenerAdapter, only the
 * start callback needs overriding.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerOverlay;

import org.jetbrains.annotations.Nullable;

public final class ShowOnStartAdapter extends AnimatorListenerAdapter {
        public final StoryLayerOverlay view;

        public ShowOnStartAdapter(StoryLayerOverlay overlay) {
            this.view = overlay;
        }

        @Override
        public void onAnimationStart(@Nullable Animator animation) {
            StoryLayerOverlay.getOverlayView(this.view).setVisibility(View.VISIBLE);
        }
}
