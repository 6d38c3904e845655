/*
 * Forwards interaction start to the presenter's onUserInteractionStarted handler, if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class UserInteractionStartedCallback(
    private val presenter: PeltedorLayerPresenter
) : Function0<Unit> {

    override fun invoke() {
        presenter.onUserInteractionStarted?.invoke()
    }
}
