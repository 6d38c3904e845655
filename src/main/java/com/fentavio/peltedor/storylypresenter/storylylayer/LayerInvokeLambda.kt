package com.fentavio.peltedor.storylypresenter.storylylayer

/**
 * Binds target so processLayerItem fits a no-argument callback.
 */
internal class LayerInvokeLambda(
    private val owner: PeltedorLayerPresenter,
    private val target: LayerItem2
) : () -> Unit {
    override fun invoke() {
        // The remaining two parameters keep their default values
        owner.onLayerLoaded(target)
    }
}
