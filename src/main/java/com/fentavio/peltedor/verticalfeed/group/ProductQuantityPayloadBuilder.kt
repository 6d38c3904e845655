/*
 * Serializes a non-null product, together with a quantity given at construction, into a payload
 * localized to the group's language and country, and delivers it to the sink.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.data.managers.product.STRProductItem
import payload.PayloadSink
import payload.PayloadBuilder

internal class ProductQuantityPayloadBuilder(
    private val productItem: STRProductItem,
    private val group: VerticalFeedGroupView,
    private val quantity: Int
) : (PayloadSink) -> Unit {

    override fun invoke(setter: PayloadSink) {
        val payload = PayloadBuilder()
        // The quantity comes from the constructor, not from any cart item.
        productItem.serialize(
            payload,
            group.config.language,
            group.config.country,
            quantity
        )
        setter.setPayload(payload.build())
    }
}
