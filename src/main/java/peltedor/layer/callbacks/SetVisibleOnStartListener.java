/*
 * Calls AnimatedLayer.setLayerVisible with false as soon as the attached animation starts and does
 * nothing on end, cancel or repeat. SetVisibleOnEndListener sets the value back to true once an
 * animation ends.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;

import com.fentavio.peltedor.storylypresenter.storylylayer.AnimatedLayer;

import org.jetbrains.annotations.NotNull;

public final class SetVisibleOnStartListener implements Animator.AnimatorListener {
    public final AnimatedLayer layer;

    public SetVisibleOnStartListener(AnimatedLayer animatedLayer) {
        this.layer = animatedLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
        AnimatedLayer.setLayerVisible(this.layer, false);
    }

    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
    }
}
