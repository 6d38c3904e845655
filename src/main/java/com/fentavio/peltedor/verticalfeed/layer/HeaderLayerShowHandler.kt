/*
 * Each call passes the stored header layer to updateLayerState without a visible argument, unlike
 * the content show and hide handlers.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.LayerItem2

internal class HeaderLayerShowHandler(private val verticalFeedLayer: LayerContainer, private val headerLayer: LayerItem2) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(headerLayer)
    }
}
