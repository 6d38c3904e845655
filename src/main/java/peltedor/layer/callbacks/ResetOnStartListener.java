/*
 * At the start of a product-sheet animation, marks the sheet animation as not done and disables
 * the close and action buttons so neither can be pressed midway. HideOnEndListener or
 * CancelAnimationListener later sets the flag back to true and re-enables both buttons.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;

import com.fentavio.peltedor.storylypresenter.storylylayer.ProductLayer;

import org.jetbrains.annotations.NotNull;

public final class ResetOnStartListener implements Animator.AnimatorListener {
    public final ProductLayer layer;

    public ResetOnStartListener(ProductLayer productLayer) {
        this.layer = productLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
        this.layer.isSheetAnimationDone = false;
        ProductLayer.getCloseButton(this.layer).setEnabled(false);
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
