/*
 * Builds a payload from a cart item's product, localized to the group's language and country and
 * including the item's quantity, then hands it to the sink.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.data.managers.product.STRCartItem
import payload.PayloadSink
import payload.PayloadBuilder

internal class CartItemPayloadBuilder(
    private val cartItem: STRCartItem?, private val group: VerticalFeedGroupView
) : (PayloadSink) -> Unit {

    override fun invoke(p1: PayloadSink) {
        val pl = PayloadBuilder()
        val productItem = cartItem?.item
        // The sink still receives a payload when the item or its product is null; nothing is
        // serialized into it.
        if (cartItem != null && productItem != null) {
            productItem.serialize(pl, group.config.language, group.config.country, cartItem.quantity)
        }

        p1.setPayload(pl.build())
    }
}
