/*
 * Each call invokes the container's onBufferEnd callback, or does nothing while it is null.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class BufferEndHandler(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.onBufferEnd?.invoke()
    }
}
