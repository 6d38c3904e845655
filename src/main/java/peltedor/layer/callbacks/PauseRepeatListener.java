/*
 * Puts a hold between the cycles of a repeating ObjectAnimator. At each repeat it pauses the
 * animator and posts ResumeAnimatorRunnable to the main looper, to run 400 ms later.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;

public final class PauseRepeatListener implements Animator.AnimatorListener {
        public final ObjectAnimator animator;

        public PauseRepeatListener(ObjectAnimator objectAnimator) {
            this.animator = objectAnimator;
        }

        @Override
        public void onAnimationStart(@NotNull Animator animation) {
        }

        @Override
        public void onAnimationEnd(@NotNull Animator animation) {
        }

        @Override
        public void onAnimationCancel(@NotNull Animator animation) {
        }

        @Override
        public void onAnimationRepeat(@NotNull Animator animation) {
            // For example, with a 1000 ms cycle each repeat is followed by a 400 ms hold, so one
            // loop takes about 1400 ms.
            this.animator.pause();
            (new Handler(Looper.getMainLooper())).postDelayed((Runnable) (new ResumeAnimatorRunnable(this.animator)), 400L);
        }
}
