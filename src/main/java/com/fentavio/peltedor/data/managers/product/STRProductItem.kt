package com.fentavio.peltedor.data.managers.product

/**
 * A product shown in a story, as the host app's feed or the product service gives it.
 */
data class STRProductItem(
    val productId: String,
    val productGroupId: String,
    val title: String,
    val url: String? = null,
    val price: Float? = null,
    val salesPrice: Float? = null,
    val currency: String? = null,
    val imageUrls: List<String>? = null
) {
    var isWishlist: Boolean = false

    internal fun toProductInformation(): STRProductInformation = STRProductInformation(productId, productGroupId)
}
