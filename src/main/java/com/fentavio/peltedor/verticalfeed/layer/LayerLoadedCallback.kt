/*
 * When a StoryLayerItem finishes loading, this handler passes that same layer to the container's
 * updateLayerState; UpdateLayersReference attaches it.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.StoryLayerItem

internal class LayerLoadedCallback(
    private val feed: LayerContainer,
    private val layer: StoryLayerItem,
) : () -> Unit {

    override fun invoke() {
        feed.updateLayerState(layer)
    }
}
