/*
 * On invoke, passes the stored tag to the presenter's changeLayer and does nothing else.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class RefreshLayerAction(val presenter: PeltedorLayerPresenter, val tag: StoryLayerTag) :
    Function0<Unit> {
    override fun invoke() {
        presenter.changeLayer(tag)
    }
}
