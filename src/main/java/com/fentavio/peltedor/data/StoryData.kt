package com.fentavio.peltedor.data

import android.graphics.Color
import android.graphics.Point
import animation.ActionContent
import animation.AdLayerItem
import animation.AnimatedContent
import animation.ColorContent
import animation.ControlContent
import animation.GifContent
import animation.ImageContent
import animation.LayerContent
import animation.LinkCardContent
import animation.PeltedorProductLayerItem
import animation.ProductContent
import animation.ProductLayerContent
import animation.ProductListContent
import animation.StoryContent
import animation.TagContent
import animation.TargetContent
import animation.TextLinkContent
import animation.TimerContent
import com.fentavio.peltedor.data.managers.product.STRProductItem
import jsonutils.toJsonArray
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
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import layercontent.StorylyInternalSnapChatCallback

/**
 * One layer of a story: its frame in percent of the story (position from the top start corner),
 * what it shows, and, for a swipe-up layer, the action swiping runs. A layer naming products also
 * carries them as wishlist.
 */
internal class StoryData(
    val id: String,
    val type: String,
    val position: Point,
    val widthPercent: Float,
    val heightPercent: Float,
    @JvmField val content: LayerContent?,
    val callback: Any?,
    val wishlist: PeltedorProductLayerItem?
) {
    /** The products of a product list layer, for its actions. */
    @JvmField
    val productContent: ProductListContent? = content as? ProductListContent

    companion object : KSerializer<StoryData> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StoryData")

        override fun deserialize(decoder: Decoder): StoryData {
            val jsonDecoder = decoder as? JsonDecoder ?: throw Exception("No JsonDecoder found")
            val obj = jsonDecoder.decodeJsonElement().toJsonObject() ?: throw Exception("No jsonObject found")
            val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: ""
            val content = parseContent(type, obj)
            return StoryData(
                id = obj.getValue("id").jsonPrimitive.content,
                type = type,
                position = Point(obj.int("x", 0), obj.int("y", 0)),
                widthPercent = obj["w"]?.jsonPrimitive?.floatOrNull ?: 100f,
                heightPercent = obj["h"]?.jsonPrimitive?.floatOrNull ?: 100f,
                content = content,
                callback = (content as? SwipeUpContent)?.let { StorylyInternalSnapChatCallback(it.actionUrl) },
                wishlist = obj["products"]?.let { jsonDecoder.json.decodeFromJsonElement(PeltedorProductLayerItem.serializer, obj) }
            )
        }

        private fun JsonObject.text(key: String): String? = get(key)?.jsonPrimitive?.contentOrNull

        private fun JsonObject.int(key: String, default: Int): Int = get(key)?.jsonPrimitive?.intOrNull ?: default

        private fun JsonObject.color(key: String, default: Int): Int = text(key)?.let { Color.parseColor(it) } ?: default

        private fun JsonObject.products(): List<STRProductItem> = get("products")?.toJsonArray().orEmpty().mapNotNull { element ->
            element.toJsonObject()?.let {
                STRProductItem(
                    productId = it.text("product_id") ?: return@let null,
                    productGroupId = it.text("product_group_id") ?: "",
                    title = it.text("title") ?: "",
                    url = it.text("url")
                )
            }
        }

        /** Null for a type no layer view shows. */
        private fun parseContent(type: String, obj: JsonObject): LayerContent? = when (type) {
            "button" -> ActionContent(obj.text("text") ?: "", obj.text("action_url"), obj.color("text_color", Color.WHITE), obj.color("bg_color", Color.BLACK))
            "image" -> ImageContent(obj.getValue("image_url").jsonPrimitive.content, obj.text("action_url"))
            "gif" -> GifContent(obj.getValue("image_url").jsonPrimitive.content, obj.text("action_url"))
            "animated" -> AnimatedContent(obj.getValue("image_url").jsonPrimitive.content, obj["duration"]?.jsonPrimitive?.longOrNull ?: 500L)
            "color" -> ColorContent(obj.color("color", Color.BLACK))
            "poll", "quiz", "image_quiz" -> ControlContent(
                obj.getValue("question_id").jsonPrimitive.content, type, obj.text("question") ?: "",
                obj["options"]?.toJsonArray().orEmpty().map { it.jsonPrimitive.content }
            )
            "timer" -> TimerContent(obj.text("title") ?: "", obj.getValue("end_time").jsonPrimitive.longOrNull ?: 0L)
            "product" -> ProductContent(obj.getValue("product_id").jsonPrimitive.content)
            "product_tag" -> ProductLayerContent(obj.text("title") ?: "", obj.text("action_url"))
            "product_list" -> ProductListContent(obj.products())
            "story_link" -> StoryContent(obj.text("title") ?: "", obj.getValue("story_group_id").jsonPrimitive.content)
            "tag" -> TagContent(obj.text("text") ?: "")
            "target" -> TargetContent(obj.getValue("image_url").jsonPrimitive.content)
            "ad" -> AdLayerItem(null)
            "video" -> MediaContent(obj.getValue("video_url").jsonPrimitive.content, obj.text("thumbnail_url"))
            "shopping" -> ShoppingContent(obj.getValue("image_url").jsonPrimitive.content, obj.text("button_text") ?: "", obj.text("action_url"), obj.products())
            "widget" -> WidgetContent(obj.text("text") ?: "")
            "swipe_up" -> SwipeUpContent(obj.text("text") ?: "", obj.getValue("action_url").jsonPrimitive.content)
            "link_card" -> LinkCardContent(obj.text("title") ?: "", obj.text("action_url"))
            "text_link" -> TextLinkContent(obj.text("text") ?: "", obj.text("action_url"))
            else -> null
        }

        override fun serialize(encoder: Encoder, value: StoryData) {
            throw UnsupportedOperationException("StoryData is only read")
        }
    }
}
