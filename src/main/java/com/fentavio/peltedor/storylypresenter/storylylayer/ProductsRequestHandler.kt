/*
 * On invoke, relays a group item and its data, unchanged, to the product layer's
 * onProductsRequested callback.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem

internal class ProductsRequestHandler(val productLayer: PeltedorLayerContainerRecyclerView) :
    Function2<PeltedorGroupItem?, GroupItemData?, Unit> {
    override fun invoke(
        peltedorGroupItem: PeltedorGroupItem?,
        groupItemData: GroupItemData?
    ) {
        // The safe call makes this a no-op while no callback is set.
        productLayer.onProductsRequested?.invoke(peltedorGroupItem, groupItemData)
    }
}
