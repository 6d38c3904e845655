/*
 * Calls AnimatedLayer.setLayerVisible with true when the attached animation ends; the other
 * callbacks are empty. SetVisibleOnStartListener passes false at start, so together the pair
 * brackets an animation with the two values.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;

import com.fentavio.peltedor.storylypresenter.storylylayer.AnimatedLayer;

import org.jetbrains.annotations.NotNull;

public final class SetVisibleOnEndListener implements Animator.AnimatorListener {
    public final AnimatedLayer layer;

    public SetVisibleOnEndListener(AnimatedLayer animatedLayer) {
        this.layer = animatedLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
        AnimatedLayer.setLayerVisible(this.layer, true);
    }

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
    }
}
