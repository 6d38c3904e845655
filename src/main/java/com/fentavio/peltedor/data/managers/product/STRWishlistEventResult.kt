package com.fentavio.peltedor.data.managers.product

/**
 * The host app's answer to a wishlist change: whether it was applied, and a message to show.
 */
data class STRWishlistEventResult(val isSuccess: Boolean, val message: String?)
