/*
 * Converts a keyframe's optional x, y, rotation, opacity and scale values to and from a serialized
 * structure with a hand-written serializer. The descriptor, the child serializer list, serialize
 * and deserialize all use element indices 0 to 4 in the order x, y, r, o, s. A new field must take
 * the same index in all four places. A missing value stays null in both directions.
 */
package animation

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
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

@Serializable(with = KeyFrameScheme.KeyFrameSchemeSerializer::class)
internal data class KeyFrameScheme(
  val x: Float? = null,
  val y: Float? = null,
  @SerialName("r") val rotation: Float? = null,
  @SerialName("o") val opacity: Float? = null,
  @SerialName("s") val scale: Float? = null
) {
  @OptIn(InternalSerializationApi::class)
  object KeyFrameSchemeSerializer : GeneratedSerializer<KeyFrameScheme> {
    /**
     * Element names here are the keys read and written, so rotation, opacity and scale appear as
     * "r", "o" and "s". Marking each one optional lets a decoder accept input where that key is
     * absent.
     */
    override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("com.fentavio.peltedor.data.KeyFrameScheme", this, 5).apply {
        addElement("x", isOptional = true)
        addElement("y", isOptional = true)
        addElement("r", isOptional = true)
        addElement("o", isOptional = true)
        addElement("s", isOptional = true)
      }

    /**
     * Holds one nullable Float serializer per element, in descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
      arrayOf(
        Float.serializer().nullable,
        Float.serializer().nullable,
        Float.serializer().nullable,
        Float.serializer().nullable,
        Float.serializer().nullable
      )

    /**
     * Each element is written only when it is non-null or when the encoder asks for default
     * values. Under a default Json setup, KeyFrameScheme(x = 1f, opacity = 0.5f) becomes
     * {"x":1.0,"o":0.5}.
     */
    override fun serialize(encoder: Encoder, value: KeyFrameScheme) {
      val encoderOutputStream = encoder.beginStructure(descriptor)

      if (encoderOutputStream.shouldEncodeElementDefault(descriptor, 0) || value.x != null) {
        encoderOutputStream.encodeNullableSerializableElement(descriptor, 0, Float.serializer(), value.x)
      }
      if (encoderOutputStream.shouldEncodeElementDefault(descriptor, 1) || value.y != null) {
        encoderOutputStream.encodeNullableSerializableElement(descriptor, 1, Float.serializer(), value.y)
      }
      if (encoderOutputStream.shouldEncodeElementDefault(descriptor, 2) || value.rotation != null) {
        encoderOutputStream.encodeNullableSerializableElement(descriptor, 2, Float.serializer(), value.rotation)
      }
      if (encoderOutputStream.shouldEncodeElementDefault(descriptor, 3) || value.opacity != null) {
        encoderOutputStream.encodeNullableSerializableElement(descriptor, 3, Float.serializer(), value.opacity)
      }
      if (encoderOutputStream.shouldEncodeElementDefault(descriptor, 4) || value.scale != null) {
        encoderOutputStream.encodeNullableSerializableElement(descriptor, 4, Float.serializer(), value.scale)
      }

      encoderOutputStream.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): KeyFrameScheme {
      // Locals start as null, so any key missing from the input leaves that property null in the
      // result.
      var x: Float? = null
      var y: Float? = null
      var rotation: Float? = null
      var opacity: Float? = null
      var scale: Float? = null

      decoder.beginStructure(descriptor).also {
        // Formats that report sequential decoding supply all five elements in descriptor order, so
        // each is read straight by index.
        if (it.decodeSequentially()) {
          x = it.decodeNullableSerializableElement(descriptor, 0, Float.serializer(), x)
          y = it.decodeNullableSerializableElement(descriptor, 1, Float.serializer(), y)
          rotation = it.decodeNullableSerializableElement(descriptor, 2, Float.serializer(), rotation)
          opacity = it.decodeNullableSerializableElement(descriptor, 3, Float.serializer(), opacity)
          scale = it.decodeNullableSerializableElement(descriptor, 4, Float.serializer(), scale)
        } else {
          // Otherwise elements arrive in any order, and the loop reads until DECODE_DONE. A
          // repeated key overwrites the earlier value. An index outside 0 to 4 throws
          // UnknownFieldException.
          while (true) {
            when (val i = it.decodeElementIndex(descriptor)) {
              CompositeDecoder.DECODE_DONE -> break
              0 -> x = it.decodeNullableSerializableElement(descriptor, 0, Float.serializer(), x)
              1 -> y = it.decodeNullableSerializableElement(descriptor, 1, Float.serializer(), y)
              2 -> rotation = it.decodeNullableSerializableElement(descriptor, 2, Float.serializer(), rotation)
              3 -> opacity = it.decodeNullableSerializableElement(descriptor, 3, Float.serializer(), opacity)
              4 -> scale = it.decodeNullableSerializableElement(descriptor, 4, Float.serializer(), scale)
              else -> throw UnknownFieldException(i)
            }
          }
        }
      }.endStructure(descriptor)

      return KeyFrameScheme(x, y, rotation, opacity, scale)
    }
  }
}
