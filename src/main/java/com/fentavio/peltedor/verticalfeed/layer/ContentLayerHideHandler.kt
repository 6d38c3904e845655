/*
 * Each call passes the stored content layer to the container's updateLayerState with visible set
 * to false, the hiding counterpart of LayerShowHandler.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.ImageLayer

internal class ContentLayerHideHandler(private val verticalFeedLayer: LayerContainer, private val contentLayer: ImageLayer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(contentLayer, visible = false)
    }
}
