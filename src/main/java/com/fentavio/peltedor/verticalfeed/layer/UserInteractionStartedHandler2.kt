/*
 * Each call invokes the container's onUserInteractionStarted callback when one is assigned.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class UserInteractionStartedHandler2(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.onUserInteractionStarted?.invoke()
    }
}
