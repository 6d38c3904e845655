/*
 * On invoke, hides a layer by passing its target to the presenter with visibility set to false.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class HideLayerAction(val presenter: PeltedorLayerPresenter, val target: StoryLayerTarget) :
    Function0<Unit> {
    override fun invoke() {
        presenter.changeLayer(target, isVisible = false)
    }
}
