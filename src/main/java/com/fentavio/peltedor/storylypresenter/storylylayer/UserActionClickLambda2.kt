/*
 * Adapts a three-argument cart callback to the presenter's onUserActionClicked listener,
 * forwarding the story, action URL and product list unchanged.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import no.CartItemUpdateCallback

internal class UserActionClickLambda2(
    private val owner: PeltedorLayerPresenter
) : CartItemUpdateCallback<StoryData, String, List<STRProductItem>, Unit> {
    override fun invoke(storyData: StoryData, actionUrl: String, products: List<STRProductItem>) {
        // When the listener is null the call is skipped and nothing happens.
        owner.onUserActionClicked?.invoke(storyData, actionUrl, products)
    }
}
