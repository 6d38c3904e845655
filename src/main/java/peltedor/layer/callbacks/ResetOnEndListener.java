/*
 * When the control layer's animation ends, clears its isAnimating flag and re-enables the send and
 * cancel buttons so the input can be submitted or dismissed again. The other callbacks are empty.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;

import com.fentavio.peltedor.storylypresenter.storylylayer.ControlLayer;

import org.jetbrains.annotations.NotNull;

public final class ResetOnEndListener implements Animator.AnimatorListener {
    public final ControlLayer layer;

    public ResetOnEndListener(ControlLayer controlLayer) {
        this.layer = controlLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so this reset runs in that case as
        // well.
        this.layer.isAnimating = false;
        ControlLayer.getSendButton(this.layer).setEnabled(true);
        ControlLayer.getCancelButton(this.layer).setEnabled(true);
    }

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
    }
}
