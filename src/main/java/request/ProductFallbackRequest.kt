package request

import android.content.Context
import com.android.volley.Request
import com.fentavio.peltedor.BaseInit
import com.fentavio.peltedor.data.managers.processing.DataSource2
import com.fentavio.peltedor.data.managers.product.STRProductItem
import dataprocessing.CacheEntry
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import n5.ApiRequest

/**
 * Asks the product service for the products the stories name and the host's feed lacks.
 */
internal class ProductFallbackRequest(
    context: Context,
    init: BaseInit,
    private val products: List<STRProductItem>
) : ApiRequest(
    context = context,
    init = init,
    method = Request.Method.POST,
    url = init.config.network.productUrl,
    type = DataSource2.ProductFallbackUpdate,
    cachedEntry = null
) {
    override fun buildParams(): Map<String, Any> = buildJsonObject {
        putJsonArray("products") {
            products.forEach {
                addJsonObject {
                    put("product_id", it.productId)
                    put("product_group_id", it.productGroupId)
                }
            }
        }
    }

    override fun getCacheKey(): String = products.joinToString(",") { it.productId }

    override fun buildHeaders(): Map<String, String> = mapOf("Authorization" to init.peltedorId)

    override fun getValidCache(): CacheEntry? = null
}
