/*
 * Deferred task that gives a fixed item list to the adapter's setup when it runs.
 */
package com.fentavio.peltedor.storylypresenter.cart.sheet

import com.fentavio.peltedor.data.managers.product.STRCartItem

internal class CartItemsBinder(
    private val presenter: CartSheet,
    private val items: List<STRCartItem>
) : () -> Unit {
    override fun invoke() = presenter.adapter.setup(items)
}
