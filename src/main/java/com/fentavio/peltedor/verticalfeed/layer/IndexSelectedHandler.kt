/*
 * Takes a selected index and reports the stored layer to the container's onLayerReady with that
 * index and true.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.AdLayerView

internal class IndexSelectedHandler(private val verticalFeedLayer: LayerContainer, private val storyLayer: AdLayerView) : (Int) -> Unit {
    override fun invoke(it: Int) {
        verticalFeedLayer.onLayerReady(storyLayer, it, true)
    }
}
