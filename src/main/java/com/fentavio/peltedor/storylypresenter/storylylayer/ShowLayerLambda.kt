/*
 * Asks the presenter to show the captured layer view, always passing isReady as true, whatever its
 * state.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import peltedor.layer.callbacks.LayerImageView

internal class ShowLayerLambda internal constructor(
    private val presenter: PeltedorLayerPresenter,
    private val storyLayerItem: LayerImageView
) : Function0<Unit> {
    override operator fun invoke() {
        presenter.showLayer(storyLayerItem, isReady = true)
    }
}
