/*
 * Relays a call to the layer's interaction-ended listener, if one is set.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal  class InteractionEndedForwarder(private val layer: LayerContainer) : () -> Unit {
    override fun invoke() {
        layer.onUserInteractionEnded?.invoke()
    }
}
