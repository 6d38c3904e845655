/*
 * Serializes a product into a payload using the group's configured language and country, with no
 * quantity, and delivers the built payload to the sink.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.data.managers.product.STRProductItem
import payload.PayloadSink
import payload.PayloadBuilder

internal class ProductPayloadBuilder2(
    private val productItem: STRProductItem?,
    private val group: VerticalFeedGroupView
) : (PayloadSink) -> Unit {

    override fun invoke(setter: PayloadSink) {
        val payload = PayloadBuilder()
        // A null product still gives the sink a payload, built with nothing added.
        if (productItem != null) {
            productItem.serialize(
                payload,
                group.config.language,
                group.config.country
            )
        }
        setter.setPayload(payload.build())
    }
}
