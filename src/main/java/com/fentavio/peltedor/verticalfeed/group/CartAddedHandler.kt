/*
 * Handles a successful add-to-cart. It records a ProductCartAdded analytics event for the item and
 * page index, then hands the received cart to the wrapped callback.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRCart
import com.fentavio.peltedor.data.managers.product.STRCartItem

internal class CartAddedHandler(
    private val owner: VerticalFeedGroupView,
    private val item: STRCartItem,
    private val index: Int,
    private val params: StoryData,
    private val callback: (STRCart) -> Unit
) : (STRCart) -> Unit {

    override fun invoke(cart: STRCart) {
        // The tracked cart is owner.cart, not the cart passed in, so the event carries whatever
        // cart the owner holds at this moment.
        owner.peltedorTracker.track(
            peltedorEvent = AnalyticsEvent.ProductCartAdded,
            peltedorLayerItem = item,
            pageIndex = index,
            peltedorItem = owner.peltedorGroupItem,
            currentIndexDelegate = owner.currentIndexDelegate,
            peltedorData = params,
            cart = owner.cart
        )
        callback(cart)
    }
}
