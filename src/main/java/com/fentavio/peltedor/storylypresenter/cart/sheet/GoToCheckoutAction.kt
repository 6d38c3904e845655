/*
 * Callable that runs the sheet's WithGoToCheckout action each time it is invoked.
 */
package com.fentavio.peltedor.storylypresenter.cart.sheet

internal class GoToCheckoutAction(private val presenter: CartSheet) : () -> Unit {
    override fun invoke() = presenter.performAction(CartSheetAction.WithGoToCheckout)
}
