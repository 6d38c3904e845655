package com.fentavio.peltedor.data.managers.product

/**
 * The ids of a product a story needs but the feed lacks.
 */
data class STRProductInformation(
    val productId: String?,
    val productGroupId: String?
)
