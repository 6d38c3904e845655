/*
 * Chains animations: when the attached animation ends, it asks the layer to create a fresh
 * animator for the stored view and starts that animator at once.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;
import android.view.View;

import com.fentavio.peltedor.storylypresenter.storylylayer.AnimatedLayer;

import org.jetbrains.annotations.NotNull;

public final class StartAnimationOnEndListener implements Animator.AnimatorListener {
        public final AnimatedLayer layer;
        public final View view;

        public StartAnimationOnEndListener(AnimatedLayer animatedLayer, View view) {
            this.layer = animatedLayer;
            this.view = view;
        }

        @Override
        public void onAnimationStart(@NotNull Animator animation) {
        }

        @Override
        public void onAnimationEnd(@NotNull Animator animation) {
            // Android also calls onAnimationEnd after a cancel, so cancelling the first animation
            // still starts the next one.
            this.layer.createAnimator(this.view).start();
        }

        @Override
        public void onAnimationCancel(@NotNull Animator animation) {
        }

        @Override
        public void onAnimationRepeat(@NotNull Animator animation) {
        }
}
