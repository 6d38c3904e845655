package com.fentavio.peltedor.config

import com.fentavio.peltedor.data.managers.product.STRProductItem

/**
 * @property feed products by product group id, given by the host app
 * @property isFallbackEnabled whether products missing from the feed are asked from the product
 * service
 */
class PeltedorProductConfig(
    internal val feed: Map<String, List<STRProductItem>>? = null,
    internal val isFallbackEnabled: Boolean = false
)
