/*
 * Each call passes the stored content layer to updateLayerState with visible set to true,
 * mirroring ContentLayerHideHandler.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.ImageLayer

internal class LayerShowHandler(private val verticalFeedLayer: LayerContainer, private val contentLayer: ImageLayer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(contentLayer, visible = true)
    }
}
