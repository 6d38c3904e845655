/*
 * Passes each session time, null included, to onSessionTimeUpdated when that callback is set.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class SessionTimeHandler(private val verticalFeedLayer: LayerContainer) : (Long?) -> Unit {
    override fun invoke(it: Long?) {
        verticalFeedLayer.onSessionTimeUpdated?.invoke(it)
    }
}
