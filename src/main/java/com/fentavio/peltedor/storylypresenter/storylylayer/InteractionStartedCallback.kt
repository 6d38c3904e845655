/*
 * Forwards an interaction-started signal to the presenter's current handler, if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class InteractionStartedCallback(
    private val presenter: PeltedorLayerPresenter
) : () -> Unit {
    override fun invoke() {
        presenter.onUserInteractionStarted?.invoke()
    }
}
