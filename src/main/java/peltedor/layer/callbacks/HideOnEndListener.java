/*
 * Finishes hiding the product detail sheet when its animation ends. It marks the sheet animation
 * done, re-enables the action and close buttons, removes the sheet from layout, shifts its
 * translationY by the stored offset, and then calls onSheetHidden on the layer.
 */
package peltedor.layer.callbacks;

import android.animation.Animator;
import android.view.View;

import com.fentavio.peltedor.storylypresenter.storylylayer.ProductLayer;

import org.jetbrains.annotations.NotNull;

public final class HideOnEndListener implements Animator.AnimatorListener {
    public final ProductLayer layer;
    /**
     * Added to the sheet's translationY after hiding; for example, a sheet left at 800 with an
     * offset of -800 ends at 0.
     */
    public final float offset;

    public HideOnEndListener(ProductLayer productLayer, float f) {
        this.layer = productLayer;
        this.offset = f;
    }

    @Override
    public void onAnimationStart(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationEnd(@NotNull Animator animation) {
        this.layer.isSheetAnimationDone = true;
        ProductLayer.getActionButton(this.layer).setEnabled(true);
        ProductLayer.getCloseButton(this.layer).setEnabled(true);
        ProductLayer.getDetailSheet(this.layer).setVisibility(View.GONE);
        // This runs after the sheet is set to GONE, so the jump in position is never drawn.
        ProductLayer.getDetailSheet(this.layer).setTranslationY(ProductLayer.getDetailSheet(this.layer).getTranslationY() + this.offset);
        this.layer.onSheetHidden();
    }

    @Override
    public void onAnimationCancel(@NotNull Animator animation) {
    }

    @Override
    public void onAnimationRepeat(@NotNull Animator animation) {
    }
}
