/*
 * Each call passes the stored player layer to the container's updateLayerState, with no visible
 * argument given.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.ControlLayer

internal class PlayerLayerRefreshHandler(private val verticalFeedLayer: LayerContainer, private val playerLayer: ControlLayer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(playerLayer)
    }
}
