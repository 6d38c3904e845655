/*
 * Sets LoadFailed on the container before calling its optional onLayerLoadFail callback, so that
 * callback already sees the failed state.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class LayerLoadFailHandler(
    private val feed: LayerContainer,
) : () -> Unit {

    override fun invoke() {
        feed.currentState = LayerContainer.LoadState.LoadFailed
        feed.onLayerLoadFail?.invoke()
    }
}
