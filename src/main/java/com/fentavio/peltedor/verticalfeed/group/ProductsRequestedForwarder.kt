/*
 * Passes a products request, with its group item and data, to the owner's onProductsRequested
 * callback. While that callback is null, the request is dropped.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem

internal class ProductsRequestedForwarder(
    private val owner: VerticalFeedGroupView
) : (PeltedorGroupItem, GroupItemData) -> Unit {

    override fun invoke(item: PeltedorGroupItem, data: GroupItemData) {
        owner.onProductsRequested?.invoke(item, data)
    }
}
