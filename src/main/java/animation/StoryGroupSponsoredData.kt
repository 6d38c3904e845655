/*
 * Converts a story group's optional sponsor tag and description to and from a serialized structure
 * with a hand-written serializer. The descriptor, child serializers, serialize and deserialize
 * share index 0 for tag and index 1 for description, and these must stay aligned.
 */
package animation

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Serializable(with = StoryGroupSponsoredData.StoryGroupSponsoredDataSerializer::class)
internal data class StoryGroupSponsoredData(
  val tag: String? = null,
  val description: String? = null
) {
  @OptIn(InternalSerializationApi::class)
  object StoryGroupSponsoredDataSerializer : GeneratedSerializer<StoryGroupSponsoredData> {
    /**
     * Both elements are optional, so input lacking either key still decodes and gives null for
     * that field.
     */
    override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("com.fentavio.peltedor.data.StoryGroupSponsoredData", this, 2).apply {
        addElement("tag", isOptional = true)
        addElement("description", isOptional = true)
      }

    override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf(String.serializer().nullable, String.serializer().nullable)

    /**
     * A null field is skipped unless the encoder requests default values. Under a default Json
     * setup, StoryGroupSponsoredData(tag = "ad") writes {"tag":"ad"}.
     */
    override fun serialize(encoder: Encoder, value: StoryGroupSponsoredData) {
      val encoderOutputStream = encoder.beginStructure(descriptor)

      if (encoderOutputStream.shouldEncodeElementDefault(descriptor, 0) || value.tag != null) {
        encoderOutputStream.encodeNullableSerializableElement(descriptor, 0, String.serializer(), value.tag)
      }
      if (encoderOutputStream.shouldEncodeElementDefault(descriptor, 1) || value.description != null) {
        encoderOutputStream.encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.description)
      }

      encoderOutputStream.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): StoryGroupSponsoredData {
      var tag: String? = null
      var description: String? = null

      decoder.beginStructure(descriptor).also {
        // Sequential formats deliver both elements in order, so they are read directly by index.
        if (it.decodeSequentially()) {
          tag = it.decodeNullableSerializableElement(descriptor, 0, String.serializer(), tag)
          description = it.decodeNullableSerializableElement(descriptor, 1, String.serializer(), description)
        } else {
          // Otherwise keys arrive in any order until DECODE_DONE. A repeated key keeps the last
          // value read, and an index other than 0 or 1 throws UnknownFieldException.
          while (true) {
            when (val i = it.decodeElementIndex(descriptor)) {
              CompositeDecoder.DECODE_DONE -> break
              0 -> tag = it.decodeNullableSerializableElement(descriptor, 0, String.serializer(), tag)
              1 -> description = it.decodeNullableSerializableElement(descriptor, 1, String.serializer(), description)
              else -> throw UnknownFieldException(i)
            }
          }
        }
      }.endStructure(descriptor)

      // Keys missing from the input leave their locals null, so the result keeps null for those
      // fields.
      return StoryGroupSponsoredData(tag, description)
    }
  }
}
