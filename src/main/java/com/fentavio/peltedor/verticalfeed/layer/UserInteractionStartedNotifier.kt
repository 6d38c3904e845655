/*
 * Each call forwards to onUserInteractionStarted, doing nothing while that callback is null.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class UserInteractionStartedNotifier(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.onUserInteractionStarted?.invoke()
    }
}
