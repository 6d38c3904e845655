/*
 * Each call passes the one overlay layer fixed at construction to the container's
 * updateLayerState, with no visible argument given.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerOverlay

internal class OverlayLayerShowHandler(private val verticalFeedLayer: LayerContainer, private val overlayLayer: StoryLayerOverlay) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(overlayLayer)
    }
}
