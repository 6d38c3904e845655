/*
 * Relays a call to the layer's interaction-started listener, if one is set.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal  class InteractionStartedForwarder(private val layer: LayerContainer) : () -> Unit {
    override fun invoke() {
        layer.onUserInteractionStarted?.invoke()
    }
}
