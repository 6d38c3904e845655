/*
 * Each call hands the one base layer given at construction to the container's updateLayerState.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class BaseLayerRefreshHandler(private val verticalFeedLayer: LayerContainer, private val baseLayer: BaseLayer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(baseLayer)
    }
}
