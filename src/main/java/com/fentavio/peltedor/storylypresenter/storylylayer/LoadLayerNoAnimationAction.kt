package com.fentavio.peltedor.storylypresenter.storylylayer

internal class LoadLayerNoAnimationAction(
    private val layer: PeltedorLayerPresenter,
    private val item: DiscardChangesListener
) : () -> Unit {
    override fun invoke() {
        // Unlike LoadLayerAction, this explicitly loads without animation.
        layer.loadLayer(item = item, animate = false)
    }
}
