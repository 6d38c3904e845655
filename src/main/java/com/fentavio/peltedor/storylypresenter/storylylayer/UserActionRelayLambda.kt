/*
 * Sends a story action click, with its optional URL and products, unchanged to the presenter's
 * onUserActionClicked.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem

internal class UserActionRelayLambda internal constructor(
    private val presenter: PeltedorLayerPresenter
) : Function3<StoryData, String?, List<STRProductItem>?, Unit> {
    override operator fun invoke(
        storyData: StoryData,
        actionUrl: String?,
        products: List<STRProductItem>?
    ) {
        // The callback is read at each call, so one set or cleared later takes effect; when it is
        // null, nothing happens.
        presenter.onUserActionClicked?.invoke(storyData, actionUrl, products)
    }
}
