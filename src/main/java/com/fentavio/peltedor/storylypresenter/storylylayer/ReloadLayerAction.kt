/*
 * On invoke, hands the stored item to the presenter's changeLayer and does nothing more.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class ReloadLayerAction(val presenter: PeltedorLayerPresenter, val item: StoryLayerItem) :
    Function0<Unit> {
    override fun invoke() {
        presenter.changeLayer(item)
    }
}
