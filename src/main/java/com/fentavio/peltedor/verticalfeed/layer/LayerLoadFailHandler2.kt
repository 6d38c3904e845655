package com.fentavio.peltedor.verticalfeed.layer

/**
 * Each call records LoadFailed on the container first and only then invokes onLayerLoadFail, which
 * may be null and is then skipped.
 */
internal class LayerLoadFailHandler2(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.currentState = LayerContainer.LoadState.LoadFailed
        verticalFeedLayer.onLayerLoadFail?.invoke()
    }
}
