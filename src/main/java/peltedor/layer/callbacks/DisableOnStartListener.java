/*
 * Disables the product layer's action button as soon as the attached animation starts; the end,
 * cancel and repeat callbacks do nothing. EnableOnEndListener is its counterpart and turns the
 * button back on when an animation ends.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;

import com.fentavio.peltedor.storylypresenter.storylylayer.ProductLayer;

import org.jetbrains.annotations.NotNull;

public final class DisableOnStartListener implements Animator.AnimatorListener {
    public final ProductLayer layer;

    public DisableOnStartListener(ProductLayer productLayer) {
        this.layer = productLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
        ProductLayer.getActionButton(this.layer).setEnabled(false);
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
