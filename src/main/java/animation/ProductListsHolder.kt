package animation

import com.fentavio.peltedor.data.managers.product.STRProductItem
import jsonutils.toJsonArray
import jsonutils.toJsonObject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The product lists a product layer names, as [{"product_group_id":…,"product_id":…}]; each list
 * starts empty and is filled from the product feed.
 */
internal class ProductListsHolder(val products: MutableMap<ProductGroupKey, List<STRProductItem>>) {
    companion object {
        val serializer = object : KSerializer<ProductListsHolder> {
            override val descriptor: SerialDescriptor = buildClassSerialDescriptor("ProductListsHolder")

            override fun deserialize(decoder: Decoder): ProductListsHolder {
                val element = (decoder as? JsonDecoder ?: throw Exception("No JsonDecoder found")).decodeJsonElement()
                val products = LinkedHashMap<ProductGroupKey, List<STRProductItem>>()
                element.toJsonArray()?.forEach { item ->
                    val obj = item.toJsonObject() ?: return@forEach
                    val groupId = obj["product_group_id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    products[ProductGroupKey(groupId, obj["product_id"]?.jsonPrimitive?.contentOrNull)] = emptyList()
                }
                return ProductListsHolder(products)
            }

            override fun serialize(encoder: Encoder, value: ProductListsHolder) {
                throw UnsupportedOperationException("ProductListsHolder is only read")
            }
        }
    }
}
