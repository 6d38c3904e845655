/*
 * Calls the presenter's interaction-started handler, which is read on each call, and does nothing
 * while it is null.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class InteractionStartedForwarder(
    private val layer: PeltedorLayerPresenter
) : () -> Unit {
    override fun invoke() {
        layer.onUserInteractionStarted?.invoke()
    }
}
