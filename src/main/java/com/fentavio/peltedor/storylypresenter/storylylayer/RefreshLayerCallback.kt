/*
 * Used as an ad view's onLayerLoad; it refreshes that view through the presenter with animate =
 * false.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class RefreshLayerCallback(
    private val presenter: PeltedorLayerPresenter,
    private val layerView: AdLayerView
) : () -> Unit {
    override fun invoke() {
        presenter.refreshLayer(layerView, animate = false)
    }
}
