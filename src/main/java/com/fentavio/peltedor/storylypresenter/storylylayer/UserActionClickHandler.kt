/*
 * Forwards a user action click, together with its story, action string and optional product list,
 * to the presenter's onUserActionClicked callback, and does nothing when that callback is unset.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import callbacks.CartItemUpdateCallback

internal class UserActionClickHandler(val presenter: PeltedorLayerPresenter) :
    CartItemUpdateCallback<StoryData, String?, List<STRProductItem>?, Unit> {
    override fun invoke(
        storyData: StoryData,
        action: String?,
        products: List<STRProductItem>?
    ) {
        presenter.onUserActionClicked?.invoke(storyData, action, products)
    }
}
