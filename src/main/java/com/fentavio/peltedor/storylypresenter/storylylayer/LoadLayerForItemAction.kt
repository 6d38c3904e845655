package com.fentavio.peltedor.storylypresenter.storylylayer

/**
 * Same deferred load as LoadLayerAction, but capturing a ProductLayer item.
 */
internal class LoadLayerForItemAction(
    private val layer: PeltedorLayerPresenter,
    private val item: ProductLayer
) : () -> Unit {
    override fun invoke() {
        layer.loadLayer(item)
    }
}
