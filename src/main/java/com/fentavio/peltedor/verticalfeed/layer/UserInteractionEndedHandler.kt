/*
 * Relays a layer's interaction-ended signal to the container's optional onUserInteractionEnded.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class UserInteractionEndedHandler(
    private val feed: LayerContainer,
) : () -> Unit {

    override fun invoke() {
        feed.onUserInteractionEnded?.invoke()
    }
}
