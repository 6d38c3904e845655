/*
 * Calls the presenter's interaction-ended handler, which is read on each call, and does nothing
 * while it is null.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class InteractionEndedForwarder(
    private val layer: PeltedorLayerPresenter
) : () -> Unit {
    override fun invoke() {
        layer.onUserInteractionEnded?.invoke()
    }
}
