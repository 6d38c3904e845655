/*
 * Applies a returned cart, which may be null, once the host runs the posted block. The order is:
 * the Default action if the cart has no items, then the Default state, onComplete, and the
 * presenter's updateCart. A non-null item list is then bound through a second post.
 */
package com.fentavio.peltedor.storylypresenter.cart.sheet

import com.fentavio.peltedor.data.managers.product.STRCart
import cartview.CartSheetHost

internal class CartUpdateListener(
    private val view: CartSheetHost,
    private val presenter: CartSheet,
    private val onComplete: () -> Unit
) : (STRCart?) -> Unit {
    override fun invoke(cart: STRCart?) {
        view.post { applyCart(cart, presenter, onComplete) }
    }

    private companion object {
        fun applyCart(cart: STRCart?, presenter: CartSheet, onComplete: () -> Unit) {
            // A null cart or null items makes the comparison false, so this action runs only for a
            // present but empty list.
            if (cart?.items?.isEmpty() == true) presenter.performAction(CartSheetAction.Default)
            presenter.presenter.state = CartSheetState.Default
            onComplete()
            presenter.presenter.updateCart(cart)
            cart?.items?.let { presenter.post(CartItemsBinder(presenter, it)) }
        }
    }
}
