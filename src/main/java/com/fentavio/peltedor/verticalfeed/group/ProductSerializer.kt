/*
 * Serializes one product item into a fresh payload, using the group view's configured language and
 * country. It then adds the built payload to the supplied sink.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.data.managers.product.STRProductItem
import payload.PayloadBuilder
import payload.PayloadSink

internal class ProductSerializer(private val item: STRProductItem, private val view: VerticalFeedGroupView) : Function1<PayloadSink, Unit> {
  override fun invoke(p1: PayloadSink) {
    p1.add(
      PayloadBuilder().apply {
        item.serialize(
          this,
          view.config.language,
          view.config.country
        )
      }.build()
    )
  }
}
