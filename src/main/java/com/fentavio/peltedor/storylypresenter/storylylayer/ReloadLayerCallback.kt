/*
 * Used as a color layer's onLayerLoad; it refreshes that view through the presenter with the
 * default animate value.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class ReloadLayerCallback(
    private val presenter: PeltedorLayerPresenter,
    private val layerView: ColorLayer
) : () -> Unit {
    override fun invoke() {
        presenter.refreshLayer(layerView)
    }
}
