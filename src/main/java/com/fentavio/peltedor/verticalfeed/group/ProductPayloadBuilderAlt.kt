/*
 * Serializes the product item into a fresh payload, using the owner's language and country, and
 * sends it to the sink. A null item still sends a payload built with nothing added, the same as
 * ProductPayloadBuilder.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.data.managers.product.STRProductItem
import payload.PayloadBuilder
import payload.PayloadSink

internal class ProductPayloadBuilderAlt(
    private val item: STRProductItem?,
    private val owner: VerticalFeedGroupView
) : (PayloadSink) -> Unit {

    override fun invoke(sink: PayloadSink) {
        val builder = PayloadBuilder()
        item?.serialize(
            builder, 
            owner.config.language, 
            owner.config.country
        )
        sink.send(builder.build())
    }
}
