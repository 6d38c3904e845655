/*
 * Applies the result of a cart update request on the host view's queue instead of inline. The
 * applied step returns the sheet to Default, runs the caller's onComplete, and puts the result's
 * message into the message view.
 */
package com.fentavio.peltedor.storylypresenter.cart.sheet

import android.view.View
import com.fentavio.peltedor.data.managers.product.STRCartEventResult
import cartview.CartSheetHost

internal class CartEventResultListener(
    private val view: CartSheetHost,
    private val presenter: CartSheet,
    private val onComplete: () -> Unit
) : (STRCartEventResult) -> Unit {
    override fun invoke(eventResult: STRCartEventResult) {
        // The result is not applied here; applyResult runs only once the host runs the posted
        // block.
        view.post { applyResult(presenter, onComplete, eventResult) }
    }

    private companion object {
        fun applyResult(presenter: CartSheet, onComplete: () -> Unit, eventResult: STRCartEventResult) {
            presenter.presenter.state = CartSheetState.Default
            onComplete()
            presenter.listView.w(33)
            presenter.messageView.text = eventResult.message
            // Reveal the message container if it is not shown yet
            if (presenter.messageContainer.visibility != View.VISIBLE)
                presenter.post { presenter.messageContainer.visibility = View.VISIBLE }
        }
    }
}
