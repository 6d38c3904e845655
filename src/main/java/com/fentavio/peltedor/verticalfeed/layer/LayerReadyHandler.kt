/*
 * Load callback for an AdLayerView, which reports that layer to the container's updateLayerState
 * with isReady set to false.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.AdLayerView

internal class LayerReadyHandler(
    private val feed: LayerContainer,
    private val layer: AdLayerView,
) : () -> Unit {

    override fun invoke() {
        feed.updateLayerState(layer, isReady = false)
    }
}
