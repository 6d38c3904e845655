/*
 * Deferred action that passes its captured image view to the presenter's loadLayer when invoked.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import peltedor.layer.callbacks.LayerImageView

internal class LoadLayerAction(
    private val layer: PeltedorLayerPresenter,
    private val item: LayerImageView
) : () -> Unit {
    override fun invoke() {
        layer.loadLayer(item)
    }
}
