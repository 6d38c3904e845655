/*
 * Starts an update of one cart item by putting the sheet into Loading and passing the request to
 * onUpdateCart. Two listeners share the same onComplete: one applies a returned cart and one
 * applies an event result, and both set the state back to Default.
 */
package com.fentavio.peltedor.storylypresenter.cart.sheet

import com.fentavio.peltedor.data.managers.product.STRCartItem
import cartview.CartSheetHost
import cartcallback.CartItemUpdateCallback
import cartcallback.CartUpdateHandler

internal class CartItemUpdater(
    private val presenter: CartSheet,
    private val view: CartSheetHost
) : CartItemUpdateCallback {
    override fun updateItem(item: STRCartItem, position: Int, onComplete: () -> Unit) {
        presenter.presenter.state = CartSheetState.Loading
        // If onUpdateCart is null, the safe call skips the request, so the state stays Loading and
        // onComplete is not run.
        presenter.onUpdateCart?.requestUpdate(
            item,
            position,
            CartUpdateListener(view, presenter, onComplete),
            CartEventResultListener(view, presenter, onComplete)
        )
    }
}
