package product

import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.managers.product.STRCart
import com.fentavio.peltedor.data.managers.product.STRProductItem
import sync.SynchronizedValue

/**
 * The product side of the loaded groups: the feed by product group id, the ids the user saved,
 * the products no feed holds yet, and the host's cart.
 */
internal class ProductState {
    class CartState {
        var cart: STRCart? = null
        var callback: ((STRCart) -> Unit)? = null
    }

    val feed = SynchronizedValue<Map<String, List<STRProductItem>>>(LinkedHashMap())
    val selected = SynchronizedValue<LinkedHashSet<String>>(LinkedHashSet())
    val fallbackProducts = SynchronizedValue<LinkedHashSet<STRProductItem>>(LinkedHashSet())
    val cart = SynchronizedValue(CartState())

    /**
     * Fills the product layers of the groups' stories from the feed; products a group names that
     * the feed lacks become fallback products.
     */
    fun apply(groups: List<PeltedorGroupItem>?) {
        val feedMap = feed.get()
        val saved = selected.get().toList()
        val missing = LinkedHashSet<STRProductItem>()
        groups?.forEach { group ->
            group.products?.forEach { product ->
                if (feedMap[product.productGroupId]?.none { it.productId == product.productId } != false) missing += product
            }
            group.stories.forEach { story ->
                story.productLayers?.layers?.forEach { it.wishlist?.updateProductLists(feedMap, saved) }
            }
        }
        fallbackProducts.set(missing)
    }
}
