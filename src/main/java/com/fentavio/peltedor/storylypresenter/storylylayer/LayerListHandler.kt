/*
 * On invoke, attaches each layer image view in the received list to the presenter, one at a time
 * in list order, so an empty list attaches nothing.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import peltedor.layer.callbacks.LayerImageView

internal class LayerListHandler(val presenter: PeltedorLayerPresenter) :
    Function1<List<LayerImageView>, Unit> {
    override fun invoke(layers: List<LayerImageView>) {
        layers.forEach {
            presenter.attachLayer(it)
        }
    }
}
