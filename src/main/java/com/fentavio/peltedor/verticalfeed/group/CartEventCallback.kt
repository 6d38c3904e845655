/*
 * Wraps a cart-failure callback so that a failed update of a known item records a failed-add
 * analytics event for the group's current item, then forwards the failure result unchanged.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRCartEventResult
import com.fentavio.peltedor.data.managers.product.STRCartItem

internal class CartEventCallback(
    private val event: AnalyticsEvent,
    private val cartItem: STRCartItem?,
    private val callback: (STRCartEventResult) -> Unit,
    private val group: VerticalFeedGroupView,
    private val quantity: Int,
    private val storyRef: StoryData
) : (STRCartEventResult) -> Unit {

    override fun invoke(p1: STRCartEventResult) {
        if (event == AnalyticsEvent.ProductUpdated && cartItem != null) {
            group.analyticsTracker.trackCartEvent(
                AnalyticsEvent.ProductCartAddFailed,
                cartItem,
                quantity,
                group.peltedorGroupItem,
                group.currentGroupItemData(),
                storyRef,
                group.cart
            )
        }

        callback(p1)
    }
}
