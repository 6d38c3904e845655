/*
 * On invoke, hands the stored content to the presenter's changeLayer and does nothing more.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class ResetLayerAction(val presenter: PeltedorLayerPresenter, val content: StoryLayerContent) :
    Function0<Unit> {
    override fun invoke() {
        presenter.changeLayer(content)
    }
}
