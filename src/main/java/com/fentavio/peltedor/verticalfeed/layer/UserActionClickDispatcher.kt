/*
 * Relays a user action click with its story data, optional string and optional product list to the
 * container's onUserActionClicked.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem

internal class UserActionClickDispatcher(private val verticalFeedLayer: LayerContainer) : (StoryData, String?, List<STRProductItem>?) -> Unit {
    override fun invoke(
        p1: StoryData,
        p2: String?,
        p3: List<STRProductItem>?
    ) {
        // Arguments keep their order, and a null callback drops the click silently.
        verticalFeedLayer.onUserActionClicked?.invoke(p1, p2, p3)
    }
}
