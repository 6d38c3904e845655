package com.fentavio.peltedor.verticalfeed.layer

/**
 * Sets the container to LoadFailed before calling onLayerLoadFail, so a listener that reads
 * currentState already sees the failure.
 */
internal class LayerLoadFailCallback(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.currentState = LayerContainer.LoadState.LoadFailed
        verticalFeedLayer.onLayerLoadFail?.invoke()
    }
}
