/*
 * Relays a layer's interaction-started signal to the container's optional onUserInteractionStarted
 * callback.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class UserInteractionStartedHandler(
    private val feed: LayerContainer,
) : () -> Unit {

    override fun invoke() {
        feed.onUserInteractionStarted?.invoke()
    }
}
