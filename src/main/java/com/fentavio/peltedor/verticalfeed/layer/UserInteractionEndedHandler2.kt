/*
 * Each call invokes the container's onUserInteractionEnded callback if it is set.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class UserInteractionEndedHandler2(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.onUserInteractionEnded?.invoke()
    }
}
