/*
 * Sets the presenter's state to LoadFailed before calling its optional fail handler, so the
 * handler already sees that state.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class LayerLoadFailHandler(
    private val layer: PeltedorLayerPresenter
) : () -> Unit {
    override fun invoke() {
        layer.currentState = PeltedorLayerPresenter.LayerState.LoadFailed
        layer.onLayerLoadFail?.invoke()
    }
}
