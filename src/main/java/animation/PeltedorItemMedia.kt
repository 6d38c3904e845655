/*
 * Decodes a JSON object by taking its nested "media" object, reading the "layers" array inside it
 * and decoding each element with the StoryData serializer. label and products are transient, so
 * serialization skips them and they must be set after decoding. equals, hashCode and toString also
 * ignore them and look only at layers.
 */
package animation

import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import jsonutils.toJsonArray
import jsonutils.toJsonObject

@Serializable(with = PeltedorItemMedia.Companion::class)
internal class PeltedorItemMedia(
  val layers: List<StoryData>? = null
) {
  @Transient
  internal var label: String? = null

  @Transient
  internal var products: List<STRProductItem>? = null

  companion object : KSerializer<PeltedorItemMedia> {

    override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("PeltedorItemMedia", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PeltedorItemMedia) {
    }

    override fun deserialize(decoder: Decoder): PeltedorItemMedia {
      var layers: List<StoryData>? = null
      // Decoding works only under a JSON format, and any other decoder throws here.
      val jsonDecoder = (decoder as? JsonDecoder) ?: throw Exception("No JsonDecoder found")
      val jsonObject = jsonDecoder.decodeJsonElement().toJsonObject() ?: throw Exception("No jsonObject found")
      // If the "media" or "layers" lookup yields null, layers stays null and the final step
      // throws. An empty array such as {"media":{"layers":[]}} gives an empty list, which is
      // accepted.
      jsonObject["media"]?.toJsonObject()?.let {
        it["layers"]?.toJsonArray()?.let {
          layers = it.mapNotNull { element ->
            (decoder as JsonDecoder).json.decodeFromJsonElement(StoryData, element)
          }
        }
      }

      return layers?.let {
        PeltedorItemMedia(
          layers = layers
        )
      } ?: throw Exception("No layers found")
    }
  }

  override fun hashCode(): Int {
    return layers?.hashCode() ?: 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is PeltedorItemMedia) return false

    if (layers != other.layers) return false

    return true
  }

  override fun toString(): String {
    return "PeltedorItemMedia(layers=$layers)"
  }
}
