package com.fentavio.peltedor.data

import animation.PeltedorProductLayerItem
import jsonutils.toJsonObject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * One layer of a story: its kind, its frame in percent of the story (x, y from the top start
 * corner), and what it shows. A layer naming products also carries them as wishlist.
 */
internal class StoryData(
    val id: String,
    val type: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val content: JsonObject,
    val wishlist: PeltedorProductLayerItem?
) {
    companion object : KSerializer<StoryData> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StoryData")

        override fun deserialize(decoder: Decoder): StoryData {
            val jsonDecoder = decoder as? JsonDecoder ?: throw Exception("No JsonDecoder found")
            val obj = jsonDecoder.decodeJsonElement().toJsonObject() ?: throw Exception("No jsonObject found")
            fun number(key: String, default: Float) = obj[key]?.jsonPrimitive?.floatOrNull ?: default
            return StoryData(
                id = obj.getValue("id").jsonPrimitive.content,
                type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "",
                x = number("x", 0f),
                y = number("y", 0f),
                width = number("w", 100f),
                height = number("h", 100f),
                content = obj,
                wishlist = obj["products"]?.let { jsonDecoder.json.decodeFromJsonElement(PeltedorProductLayerItem.serializer, obj) }
            )
        }

        override fun serialize(encoder: Encoder, value: StoryData) {
            throw UnsupportedOperationException("StoryData is only read")
        }
    }
}
