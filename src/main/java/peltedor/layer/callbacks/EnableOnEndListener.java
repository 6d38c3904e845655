/*
 * Re-enables the product layer's action button when the attached animation ends and ignores start,
 * cancel and repeat. Together with DisableOnStartListener, it keeps the button unclickable while
 * an animation runs.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;

import com.fentavio.peltedor.storylypresenter.storylylayer.ProductLayer;

import org.jetbrains.annotations.NotNull;

public final class EnableOnEndListener implements Animator.AnimatorListener {
    public final ProductLayer layer;

    public EnableOnEndListener(ProductLayer productLayer) {
        this.layer = productLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so the button comes back on in that
        // case too.
        ProductLayer.getActionButton(this.layer).setEnabled(true);
    }

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
    }
}
