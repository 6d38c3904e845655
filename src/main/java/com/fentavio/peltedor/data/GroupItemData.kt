package com.fentavio.peltedor.data

import animation.PeltedorItemMedia
import animation.StoryCondition
import com.fentavio.peltedor.Story
import jsonutils.toJsonArray
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * One story of a group: its layers (media), its action url and the poll or quiz answers it needs
 * to be shown (conditions: every inner list needs one met condition).
 */
internal data class GroupItemData(
    val id: String,
    val title: String,
    var index: Int,
    val actionUrl: String?,
    val media: PeltedorItemMedia?,
    val conditions: List<List<StoryCondition>>?,
    val endTime: Long?,
    var isHidden: Boolean
) {
    var seen: Boolean = false
    var conditionsMet: Boolean = true

    /** A story whose conditions are not met is skipped by the player. */
    val isActive: Boolean
        get() = conditionsMet

    val productLayers: PeltedorItemMedia?
        get() = media

    fun toStory(): Story = Story(id, index, title, seen, actionUrl)

    companion object {
        fun fromJson(json: Json, obj: JsonObject, position: Int): GroupItemData {
            val media = obj["media"]?.let { json.decodeFromJsonElement(PeltedorItemMedia, obj) }
            val conditions = obj["conditions"]?.toJsonArray()?.map { any ->
                any.toJsonArray().orEmpty().map { json.decodeFromJsonElement(StoryCondition.Serializer, it) }
            }
            return GroupItemData(
                id = obj.getValue("id").jsonPrimitive.content,
                title = obj["title"]?.jsonPrimitive?.contentOrNull ?: "",
                index = obj["index"]?.jsonPrimitive?.intOrNull ?: position,
                actionUrl = obj["action_url"]?.jsonPrimitive?.contentOrNull,
                media = media,
                conditions = conditions,
                endTime = obj["end_time"]?.jsonPrimitive?.longOrNull,
                isHidden = obj["hidden"]?.jsonPrimitive?.booleanOrNull ?: false
            )
        }
    }
}
