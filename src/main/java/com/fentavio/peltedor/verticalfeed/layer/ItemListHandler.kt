/*
 * Passes each image view in a received list to feed.addLayer, in list order.
 */
package com.fentavio.peltedor.verticalfeed.layer

import peltedor.layer.callbacks.LayerImageView

internal class ItemListHandler(private val feed: LayerContainer) : (List<LayerImageView>) -> Unit {

    override fun invoke(items: List<LayerImageView>) {
        items.forEach { feed.addLayer(it) }
    }
}
