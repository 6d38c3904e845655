/*
 * Returns the container's captureBitmap(false) result, typed as Any? for callers.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class LayerRefreshHandler(private val verticalFeedLayer: LayerContainer) : () -> Any? {
    override fun invoke(): Any? = verticalFeedLayer.captureBitmap(false)
}
