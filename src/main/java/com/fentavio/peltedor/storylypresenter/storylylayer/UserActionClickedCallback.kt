/*
 * Relays a user action click, with its story data, an optional string and an optional product
 * list, unchanged to the presenter's onUserActionClicked handler, if set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem

internal class UserActionClickedCallback(
    private val presenter: PeltedorLayerPresenter
) : Function3<StoryData, String?, List<STRProductItem>?, Unit> {

    override fun invoke(p1: StoryData, p2: String?, p3: List<STRProductItem>?) {
        presenter.onUserActionClicked?.invoke(p1, p2, p3)
    }
}
