package animation

import com.fentavio.peltedor.data.RuleType
import jsonutils.toJsonObject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * What a condition expects of a question: with SELECT, that the answer is option index. For
 * example {"t":"select","i":0}.
 */
internal data class StoryRule(val type: RuleType, val index: Int) {
    companion object : KSerializer<StoryRule> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StoryRule")

        override fun deserialize(decoder: Decoder): StoryRule {
            val jsonDecoder = decoder as? JsonDecoder ?: throw Exception("No JsonDecoder found")
            val obj = jsonDecoder.decodeJsonElement().toJsonObject() ?: throw Exception("No jsonObject found")
            val type = obj["t"]?.let { jsonDecoder.json.decodeFromJsonElement(RuleType.serializer, it) } ?: RuleType.SELECT
            return StoryRule(type, obj.getValue("i").jsonPrimitive.int)
        }

        override fun serialize(encoder: Encoder, value: StoryRule) {
            (encoder as JsonEncoder).encodeJsonElement(buildJsonObject {
                put("t", value.type.value)
                put("i", value.index)
            })
        }
    }
}
