/*
 * Hands each user action click, story data first, to the container's onUserActionClicked without
 * changing any argument.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem

internal class UserActionClickRelay(private val verticalFeedLayer: LayerContainer) : (StoryData, String?, List<STRProductItem>?) -> Unit {
    override fun invoke(
        p1: StoryData,
        p2: String?,
        p3: List<STRProductItem>?
    ) {
        // When onUserActionClicked is null the safe call skips it, so the click is lost.
        verticalFeedLayer.onUserActionClicked?.invoke(p1, p2, p3)
    }
}
