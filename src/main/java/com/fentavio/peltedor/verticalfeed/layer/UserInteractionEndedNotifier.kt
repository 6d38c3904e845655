/*
 * Each call forwards to onUserInteractionEnded, and is a no-op while that callback is null.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class UserInteractionEndedNotifier(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.onUserInteractionEnded?.invoke()
    }
}
