/*
 * When invoked with no arguments, it marks the stored story layer as not visible on the layer
 * container.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.x_2

internal class StoryLayerShowAction(
    private val layer: LayerContainer,
    private val storyLayer: x_2
) : () -> Unit {
    override fun invoke() {
        layer.updateLayerState(
            layer = storyLayer,
            isVisible = false
        )
    }
}
