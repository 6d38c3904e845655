package com.fentavio.peltedor.data.managers.product

/**
 * The host app's cart as last given to the component.
 */
data class STRCart(
    val items: List<STRProductItem>,
    val totalPrice: Float?,
    val currency: String?
)
