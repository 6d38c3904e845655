package com.fentavio.peltedor.storylypresenter.storylylayer

/**
 * Defers loading the captured layer until invoked; animate keeps loadLayer's default.
 */
internal class LoadLayerAction3(
    private val layer: PeltedorLayerPresenter,
    private val item: AnimatedLayer
) : () -> Unit {
    override fun invoke() {
        layer.loadLayer(item)
    }
}
