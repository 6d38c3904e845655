/*
 * When a badge animation ends, the badge shows fromCount, and if the count changed,
 * CartView.animateCountChange starts the next step from fromCount to toCount.
 */
package ui.cart;

import android.view.animation.Animation;

import com.fentavio.peltedor.storylypresenter.cart.CartView;

import org.jetbrains.annotations.Nullable;

import util.AnimationEndListener;

public final class CartBadgeAnimationListener extends AnimationEndListener {

    public final CartView badge;
    public final int fromCount;
    public final int toCount;

    public CartBadgeAnimationListener(CartView cartView, int fromCount, int toCount) {
        this.badge = cartView;
        this.fromCount = fromCount;
        this.toCount = toCount;
    }

    @Override
    public void onAnimationEnd(@Nullable Animation animation) {
        // The text is set to the starting count first, so the next animation begins from the old
        // number.
        badge.getCountView().setText(String.valueOf(fromCount));
        if (fromCount != toCount) {
            CartView.animateCountChange(badge, this.fromCount, this.toCount);
        }
    }
}
