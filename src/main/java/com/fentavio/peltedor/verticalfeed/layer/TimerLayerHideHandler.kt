/*
 * Each call passes the stored timer layer to updateLayerState with visible set to false, hiding it
 * through the container.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.MediaLayer

internal class TimerLayerHideHandler(private val verticalFeedLayer: LayerContainer, private val timerLayer: MediaLayer):() -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(timerLayer, visible = false)
    }
}
