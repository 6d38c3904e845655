package com.fentavio.peltedor.data

import com.fentavio.peltedor.StoryGroup
import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.data.managers.product.STRProductItem
import jsonutils.toJsonArray
import jsonutils.toJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A story group as the list service sends it. id is the group's id in the view; it differs from
 * groupId only for the parts a nudge group is split into.
 */
internal class PeltedorGroupItem(
    val groupId: String,
    val title: String,
    var iconUrl: String?,
    val defaultIconUrl: String?,
    val thematicIconUrls: Map<String, String>?,
    val pinned: Boolean,
    val type: StoryGroupType,
    var stories: MutableList<GroupItemData>,
    val abSetId: String?,
    val isNudge: Boolean,
    val isDisabled: Boolean,
    val endTime: Long?,
    val productGroupId: String?,
    val products: List<STRProductItem>?
) {
    var id: String = groupId
    var index: Int = 0
    var order: Int = 0
    var seen: Boolean = false

    fun copy(): PeltedorGroupItem = PeltedorGroupItem(
        groupId, title, iconUrl, defaultIconUrl, thematicIconUrls, pinned, type, stories.toMutableList(), abSetId,
        isNudge, isDisabled, endTime, productGroupId, products
    ).also {
        it.id = id
        it.index = index
        it.order = order
        it.seen = seen
    }

    fun updateStories(list: List<GroupItemData>) {
        stories = list.toMutableList()
    }

    /** A group counts as seen once all its stories are. */
    fun updateSeenState() {
        seen = stories.all { it.seen }
    }

    fun toStoryGroup(): StoryGroup =
        StoryGroup(id, title, index, iconUrl, seen, pinned, stories.map { it.toStory() })

    companion object {
        fun fromJson(json: Json, obj: JsonObject): PeltedorGroupItem {
            val groupId = obj.getValue("id").jsonPrimitive.content
            val productGroupId = obj["product_group_id"]?.jsonPrimitive?.contentOrNull
            return PeltedorGroupItem(
                groupId = groupId,
                title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
                iconUrl = null,
                defaultIconUrl = obj["icon_url"]?.jsonPrimitive?.contentOrNull,
                thematicIconUrls = obj["thematic_icon_urls"]?.toJsonObject()?.mapValues { it.value.jsonPrimitive.content },
                pinned = obj["pinned"]?.jsonPrimitive?.booleanOrNull ?: false,
                type = StoryGroupType.from(obj["type"]?.jsonPrimitive?.contentOrNull),
                stories = obj["stories"]?.toJsonArray().orEmpty().mapIndexedNotNull { i, story ->
                    story.toJsonObject()?.let { GroupItemData.fromJson(json, it, i) }
                }.toMutableList(),
                abSetId = obj["ab_set_id"]?.jsonPrimitive?.contentOrNull,
                isNudge = obj["nudge"]?.jsonPrimitive?.booleanOrNull ?: false,
                isDisabled = obj["disabled"]?.jsonPrimitive?.booleanOrNull ?: false,
                endTime = obj["end_time"]?.jsonPrimitive?.longOrNull,
                productGroupId = productGroupId,
                products = obj["products"]?.toJsonArray()?.mapNotNull { p ->
                    p.toJsonObject()?.let {
                        STRProductItem(
                            productId = it.getValue("product_id").jsonPrimitive.content,
                            productGroupId = it["product_group_id"]?.jsonPrimitive?.contentOrNull ?: productGroupId ?: "",
                            title = it["title"]?.jsonPrimitive?.contentOrNull ?: "",
                            url = it["url"]?.jsonPrimitive?.contentOrNull,
                            price = it["price"]?.jsonPrimitive?.floatOrNull
                        )
                    }
                }
            )
        }
    }
}
