/*
 * Forwards an interaction-ended signal to the presenter's current handler, if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class InteractionEndedCallback(
    private val presenter: PeltedorLayerPresenter
) : () -> Unit {
    override fun invoke() {
        presenter.onUserInteractionEnded?.invoke()
    }
}
