/*
 * Handles a failed add-to-cart result. It records a ProductCartAddFailed analytics event for the
 * item and page index, using the owner's current group item, index delegate and cart. It then
 * passes the unchanged result to the wrapped callback.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRCartEventResult
import com.fentavio.peltedor.data.managers.product.STRCartItem

internal class CartAddFailedHandler(
    private val owner: VerticalFeedGroupView,
    private val item: STRCartItem,
    private val index: Int,
    private val params: StoryData,
    private val callback: (STRCartEventResult) -> Unit
) : (STRCartEventResult) -> Unit {

    override fun invoke(result: STRCartEventResult) {
        owner.peltedorTracker.track(
            peltedorEvent = AnalyticsEvent.ProductCartAddFailed,
            peltedorLayerItem = item,
            pageIndex = index,
            peltedorItem = owner.peltedorGroupItem,
            currentIndexDelegate = owner.currentIndexDelegate,
            peltedorData = params,
            cart = owner.cart
        )
        // Tracking runs first, so the failure event is recorded before the callback gets control.
        callback(result)
    }
}
