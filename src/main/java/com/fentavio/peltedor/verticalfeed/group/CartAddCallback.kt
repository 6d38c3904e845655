/*
 * Wraps a cart callback so that a successful cart operation records a product-added analytics
 * event for the group's current item, then passes the returned cart on to the caller's callback.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRCart
import com.fentavio.peltedor.data.managers.product.STRCartItem

internal class CartAddCallback(
    private val event: AnalyticsEvent,
    private val cartItem: STRCartItem?,
    private val callback: (STRCart) -> Unit,
    private val group: VerticalFeedGroupView,
    private val quantity: Int,
    private val storyRef: StoryData
) : (STRCart) -> Unit {

    override fun invoke(p1: STRCart) {
        // An add is tracked only for an update event with a known item, and it reports the cart
        // returned by the operation.
        if (event == AnalyticsEvent.ProductUpdated && cartItem != null) {
            group.analyticsTracker.trackCartEvent(
                AnalyticsEvent.ProductCartAdded,
                cartItem,
                quantity,
                group.peltedorGroupItem,
                group.currentGroupItemData(),
                storyRef,
                p1
            )
        }

        callback(p1)
    }
}
