/*
 * Forwards an Int index to presenter.onLayerLoaded for the captured AdLayerView, always passing
 * true.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class LayerIndexLambda internal constructor(
    private val presenter: PeltedorLayerPresenter,
    private val currentLayerView: AdLayerView
) :
    Function1<Int, Unit> {
    override operator fun invoke(index: Int) {
        presenter.onLayerLoaded(currentLayerView, index, true)
    }
}
