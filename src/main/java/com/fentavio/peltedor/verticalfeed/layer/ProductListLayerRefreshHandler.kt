/*
 * Each call passes the product list layer held since construction to the container's
 * updateLayerState, leaving the visible argument unspecified.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.storylypresenter.storylylayer.peltedorProductList.ProductListLayer

internal class ProductListLayerRefreshHandler(private val verticalFeedLayer: LayerContainer, private val productListLayer: ProductListLayer) : () -> Unit {
    override fun invoke() {
        verticalFeedLayer.updateLayerState(productListLayer)
    }
}
