/*
 * Accepts a nullable index and passes it unchanged, with the stored timer layer and true, to the
 * container's onLayerReady.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.MediaLayer

internal class TimerLayerIndexHandler(private val verticalFeedLayer: LayerContainer, private val timerLayer: MediaLayer) : (Int?) -> Unit {
    override fun invoke(it: Int?) {
        verticalFeedLayer.onLayerReady(timerLayer, it, true)
    }
}
