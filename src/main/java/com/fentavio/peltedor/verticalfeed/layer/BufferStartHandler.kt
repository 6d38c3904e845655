/*
 * Each call invokes the container's onBufferStart callback, or does nothing while it is null.
 */
package com.fentavio.peltedor.verticalfeed.layer

internal class BufferStartHandler(private val verticalFeedLayer: LayerContainer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.onBufferStart?.invoke()
    }
}
