/*
 * Holds one layer item and asks the presenter to refresh it when invoked.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class LayerRefreshAction(
    private val presenter: PeltedorLayerPresenter,
    private val item: LayerItem
) : Function0<Unit> {

    override fun invoke() = presenter.refreshLayer(item)
}
