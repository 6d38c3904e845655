package com.fentavio.peltedor.data.managers.product.feed

import com.fentavio.peltedor.config.PeltedorProductConfig
import com.fentavio.peltedor.data.GroupItemData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import model.StorylyGroupItems
import org.json.JSONArray

/**
 * Builds the stories of automated shoppable groups from the host app's product feed: one story a
 * product, made from the group's first story.
 */
internal class ProductFeedProvider {
    class ProductFeed(val groupId: String, val stories: List<GroupItemData>)

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Calls onFeedReady when the response holds automated shoppable groups and the host gave a
     * feed to build them from.
     */
    fun resolve(result: StorylyGroupItems, productConfig: PeltedorProductConfig, onFeedReady: () -> Unit) {
        if (result.peltedorGroups != null && !productConfig.feed.isNullOrEmpty()) onFeedReady()
    }

    fun parse(productConfig: PeltedorProductConfig, groups: JSONArray): List<ProductFeed> {
        val feed = productConfig.feed ?: return emptyList()
        val result = ArrayList<ProductFeed>()
        for (i in 0 until groups.length()) {
            val group = groups.getJSONObject(i)
            val products = feed[group.optString("product_group_id")] ?: continue
            val template = group.optJSONArray("stories")?.optJSONObject(0) ?: continue
            val templateStory = GroupItemData.fromJson(json, json.parseToJsonElement(template.toString()).jsonObject, 0)
            val stories = products.mapIndexed { index, product ->
                templateStory.copy(
                    id = "${templateStory.id}-${product.productId}",
                    title = product.title,
                    index = index,
                    actionUrl = product.url ?: templateStory.actionUrl
                )
            }
            result += ProductFeed(group.getString("id"), stories)
        }
        return result
    }
}
