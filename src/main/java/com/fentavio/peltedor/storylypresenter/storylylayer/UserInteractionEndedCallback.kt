/*
 * Forwards interaction end to the presenter's onUserInteractionEnded handler, if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class UserInteractionEndedCallback(
    private val presenter: PeltedorLayerPresenter
) : Function0<Unit> {

    override fun invoke() {
        presenter.onUserInteractionEnded?.invoke()
    }
}
