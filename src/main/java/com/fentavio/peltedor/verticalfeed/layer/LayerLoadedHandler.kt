/*
 * Load callback for a QuizLayer, which hands that same layer to updateLayerState on the container
 * it was created with.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.QuizLayer

internal class LayerLoadedHandler(
    private val feed: LayerContainer,
    private val layer: QuizLayer,
) : () -> Unit {

    override fun invoke() {
        feed.updateLayerState(layer)
    }
}
