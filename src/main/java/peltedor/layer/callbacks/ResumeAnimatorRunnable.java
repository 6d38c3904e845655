/*
 * Resumes a paused ObjectAnimator. PauseRepeatListener posts it with a 400 ms delay to end the
 * hold it starts at each repeat.
 */
package peltedor.layer.callbacks;

import android.animation.ObjectAnimator;

public final class ResumeAnimatorRunnable implements Runnable {
        public final ObjectAnimator animator;

        public ResumeAnimatorRunnable(ObjectAnimator objectAnimator) {
            this.animator = objectAnimator;
        }

        @Override
        public final void run() {
            this.animator.resume();
        }
}
