/*
 * Sets the presenter to LoadFailed, which UpdateLayersReference checks before building each added
 * layer, then calls the failure handler if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class LayerLoadFailCallback(
    private val presenter: PeltedorLayerPresenter
) : () -> Unit {
    override fun invoke() {
        // The state is set first, so the handler already sees LoadFailed.
        presenter.currentState = PeltedorLayerPresenter.LayerState.LoadFailed
        presenter.onLayerLoadFail?.invoke()
    }
}
