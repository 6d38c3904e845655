package animation

/**
 * A product list of a product layer: the product group, and the product shown first in it.
 */
internal data class ProductGroupKey(val groupId: String, val productId: String?)

/** A wishlist icon and its selected form, as drawable ids. */
internal data class IconResources(val icon: Int, val selectedIcon: Int)
