package model

import com.fentavio.peltedor.StoryGroupType
import com.fentavio.peltedor.data.PeltedorGroupItem
import jsonutils.toJsonArray
import jsonutils.toJsonObject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A list response: the story groups, the user's A/B sets, the fonts the stories use, the nudge
 * settings, and the automated shoppable groups kept raw for the host's product feed. A group that
 * does not parse is left out and named in errors.
 */
internal class StorylyGroupItems(
    var groups: List<PeltedorGroupItem>,
    val meta: JsonObject?,
    val abSetData: AbSetData?,
    val errors: Map<String, Throwable>?,
    val styling: StylingData?,
    val nudgeConfig: NudgeConfig?,
    val peltedorGroups: JsonElement?
) {
    companion object : KSerializer<StorylyGroupItems> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StorylyGroupItems")

        override fun deserialize(decoder: Decoder): StorylyGroupItems {
            val jsonDecoder = decoder as? JsonDecoder ?: throw Exception("No JsonDecoder found")
            val obj = jsonDecoder.decodeJsonElement().toJsonObject() ?: throw Exception("No jsonObject found")
            val rawGroups = obj["story_groups"]?.toJsonArray() ?: throw Exception("No story_groups found")
            val errors = LinkedHashMap<String, Throwable>()
            val groups = rawGroups.mapIndexedNotNull { i, element ->
                try {
                    PeltedorGroupItem.fromJson(jsonDecoder.json, element.toJsonObject() ?: throw Exception("group is not an object"))
                } catch (e: Exception) {
                    errors["story_groups[$i]"] = e
                    null
                }
            }
            val shoppable = rawGroups.filter {
                it.toJsonObject()?.get("type")?.jsonPrimitive?.contentOrNull == StoryGroupType.AUTOMATED_SHOPPABLE.apiName
            }
            return StorylyGroupItems(
                groups = groups,
                meta = obj["meta"]?.toJsonObject(),
                abSetData = obj["ab_sets"]?.toJsonObject()?.let { sets -> AbSetData(sets.mapValues { it.value.jsonPrimitive.content }) },
                errors = errors.takeIf { it.isNotEmpty() },
                styling = obj["styling"]?.toJsonObject()?.let { styling ->
                    StylingData(styling["fonts"]?.toJsonArray()?.map { it.jsonPrimitive.content })
                },
                nudgeConfig = obj["nudge"]?.toJsonObject()?.let {
                    NudgeConfig(
                        spacing = it["spacing"]?.jsonPrimitive?.intOrNull,
                        interval = it["interval"]?.jsonPrimitive?.intOrNull,
                        perGroup = it["per_group"]?.jsonPrimitive?.intOrNull
                    )
                },
                peltedorGroups = if (shoppable.isEmpty()) null else JsonObject(mapOf("story_groups" to JsonArray(shoppable)))
            )
        }

        override fun serialize(encoder: Encoder, value: StorylyGroupItems) {
            throw UnsupportedOperationException("StorylyGroupItems is only read")
        }
    }
}

internal class AbSetData(val sets: Map<String, String>)

/** fonts: the urls of the font files the stories' texts use */
internal class StylingData(val fonts: List<String>?)

/**
 * Nudge groups are split into parts of perGroup stories, placed spacing groups into the list and
 * then every interval groups.
 */
internal class NudgeConfig(val spacing: Int?, val interval: Int?, val perGroup: Int?)
