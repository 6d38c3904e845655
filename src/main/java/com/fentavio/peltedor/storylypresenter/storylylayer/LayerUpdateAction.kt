/*
 * Holds one control layer and has the presenter refresh it each time it is invoked.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class LayerUpdateAction(
    private val presenter: PeltedorLayerPresenter,
    private val layer: ControlLayer
) : Function0<Unit> {

    override fun invoke() {
        presenter.refreshLayer(layer)
    }
}
