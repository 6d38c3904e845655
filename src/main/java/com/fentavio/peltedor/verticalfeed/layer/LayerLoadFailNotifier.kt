package com.fentavio.peltedor.verticalfeed.layer

/**
 * Marks the container's currentState LoadFailed, then fires onLayerLoadFail if one is set, so the
 * state change happens even without a listener.
 */
internal class LayerLoadFailNotifier(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.currentState = LayerContainer.LoadState.LoadFailed
        verticalFeedLayer.onLayerLoadFail?.invoke()
    }
}
