/*
 * Closes out a cancelled product-sheet animation. It removes every listener from the layer's
 * sheetAnimator, marks the sheet animation done, and re-enables the action and close buttons that
 * ResetOnStartListener disabled at start.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;

import com.fentavio.peltedor.storylypresenter.storylylayer.ProductLayer;

import org.jetbrains.annotations.NotNull;

public final class CancelAnimationListener implements Animator.AnimatorListener {
    public final ProductLayer layer;

    public CancelAnimationListener(ProductLayer hiddenProductLayer) {
        this.layer = hiddenProductLayer;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
        Animator animator = this.layer.sheetAnimator;
        if (animator != null) {
            // Android calls onAnimationEnd after a cancel, so removing the listeners first stops
            // their end handling, such as hiding the sheet, from running.
            animator.removeAllListeners();
        }

        this.layer.isSheetAnimationDone = true;
        ProductLayer.getActionButton(this.layer).setEnabled(true);
        ProductLayer.getCloseButton(this.layer).setEnabled(true);
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
    }
}
