/*
 * Selects the given product in the first ProductListLayer among the map's values; if there is
 * none, nothing happens.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.data.managers.product.STRProductItem
import com.fentavio.peltedor.storylypresenter.storylylayer.peltedorProductList.ProductListLayer

internal class ProductSelectedAction(
    private val item: STRProductItem
) : (Map<*, *>) -> Unit {
    override fun invoke(data: Map<*, *>) {
        val p = data.values.filterIsInstance<ProductListLayer>().firstOrNull()
        p?.selectProduct(item)
    }
}
