/*
 * Defines an animation description and the hand-written serializer that maps its seven properties
 * to short keys (en, ex, ea, du, by, dir, n) and back. Decoding accepts formats that read elements
 * in fixed order and formats that report elements by index, and any element left out falls back to
 * the constructor default. Encoding leaves out every element that still holds its default unless
 * the format asks for defaults, so a decode after an encode gives back the same values. The
 * defaults 600L and AnimatedBy.Box appear in the constructor, the decoder's starting values and
 * the encoder's checks, so all three must be changed together.
 */
package animation

import com.fentavio.peltedor.data.AnimatedBy
import com.fentavio.peltedor.data.AnimationDirection
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

@kotlinx.serialization.Serializable(with = AnimationScheme.AnimationSchemeSerializer::class)
data class AnimationScheme(
    val enterKeyFrames: List<KeyFrameScheme>? = null,
    val exitKeyFrames: List<KeyFrameScheme>? = null,
    val cubicBezier: List<Float>? = null,
    val duration: Long? = 600L,
    val animatedBy: AnimatedBy? = AnimatedBy.Box,
    val direction: AnimationDirection? = null,
    val name: String? = null
) {
    /**
     * The element indices 0 to 6 are fixed by the order of the element calls in the descriptor,
     * and both decode paths and the encoder use those same numbers.
     */
    object AnimationSchemeSerializer : KSerializer<AnimationScheme> {
        /**
         * The key strings given here are the names written to and read from the encoded form, so
         * renaming one breaks data that was encoded earlier; every element is optional and
         * nullable.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.fentavio.peltedor.data.AnimationScheme") {
            element("en", ListSerializer(KeyFrameScheme.KeyFrameSchemeSerializer).nullable.descriptor, isOptional = true)
            element("ex", ListSerializer(KeyFrameScheme.KeyFrameSchemeSerializer).nullable.descriptor, isOptional = true)
            element("ea", ListSerializer(Float.serializer()).nullable.descriptor, isOptional = true)
            element("du", Long.serializer().nullable.descriptor, isOptional = true)
            element("by", AnimatedBy.serializer().nullable.descriptor, isOptional = true)
            element("dir", AnimationDirection.serializer().nullable.descriptor, isOptional = true)
            element("n", String.serializer().nullable.descriptor, isOptional = true)
        }

        override fun deserialize(decoder: Decoder): AnimationScheme {
            return decoder.decodeStructure(descriptor) {
                var en: List<KeyFrameScheme>? = null
                var ex: List<KeyFrameScheme>? = null
                var ea: List<Float>? = null
                // Absent elements keep the constructor defaults
                var dur: Long? = 600L
                var by: AnimatedBy? = AnimatedBy.Box
                var direction: AnimationDirection? = null
                var name: String? = null

                // Formats that report sequential decoding supply every element in index order, so
                // all seven are read directly and the starting defaults are always overwritten.
                if (decodeSequentially()) {
                    en = decodeNullableSerializableElement(descriptor, 0, ListSerializer(KeyFrameScheme.KeyFrameSchemeSerializer))
                    ex = decodeNullableSerializableElement(descriptor, 1, ListSerializer(KeyFrameScheme.KeyFrameSchemeSerializer))
                    ea = decodeNullableSerializableElement(descriptor, 2, ListSerializer(Float.serializer()))
                    dur = decodeNullableSerializableElement(descriptor, 3, Long.serializer())
                    by = decodeNullableSerializableElement(descriptor, 4, AnimatedBy.serializer())
                    direction = decodeNullableSerializableElement(descriptor, 5, AnimationDirection.serializer())
                    name = decodeNullableSerializableElement(descriptor, 6, String.serializer())
                } else {
                    // Otherwise the format returns one index per present element until
                    // DECODE_DONE, so elements may come in any order and absent ones keep their
                    // starting values.
                    loop@ while (true) {
                        when (val i = decodeElementIndex(descriptor)) {
                            CompositeDecoder.DECODE_DONE -> break@loop
                            // The current value is passed as the previous value, so the element
                            // serializer also receives what an earlier occurrence of the same
                            // index produced.
                            0 -> en =
                                decodeNullableSerializableElement(descriptor, 0, ListSerializer(KeyFrameScheme.KeyFrameSchemeSerializer), en)
                            1 -> ex =
                                decodeNullableSerializableElement(descriptor, 1, ListSerializer(KeyFrameScheme.KeyFrameSchemeSerializer), ex)
                            2 -> ea =
                                decodeNullableSerializableElement(descriptor, 2, ListSerializer(Float.serializer()), ea)
                            3 -> dur = decodeNullableSerializableElement(descriptor, 3, Long.serializer(), dur)
                            4 -> by = decodeNullableSerializableElement(descriptor, 4, AnimatedBy.serializer(), by)
                            5 -> direction = decodeNullableSerializableElement(descriptor, 5, AnimationDirection.serializer(), direction)
                            6 -> name = decodeNullableSerializableElement(descriptor, 6, String.serializer(), name)
                            else -> {
                                // Reached only for an index outside 0 to 6, for example if an
                                // element is added to the descriptor without a matching branch
                                // here.
                                throw SerializationException("Unexpected index $i")
                            }
                        }
                    }
                }

                // In the indexed path a missing "du" gives 600 and a missing "by" gives Box, the
                // same values the constructor would use.
                return@decodeStructure AnimationScheme(
                    enterKeyFrames = en,
                    exitKeyFrames = ex,
                    cubicBezier = ea,
                    duration = dur,
                    animatedBy = by,
                    direction = direction,
                    name = name
                )
            }
        }

        /**
         * Each element is written only when the format asks for defaults or when its value differs
         * from the default that decoding would assume for a missing key.
         */
        override fun serialize(encoder: Encoder, value: AnimationScheme) {
            encoder.encodeStructure(descriptor) {
                // enterKeyFrames
                if (shouldEncodeElementDefault(descriptor, 0) || value.enterKeyFrames != null) {
                    encodeNullableSerializableElement(descriptor, 0, ListSerializer(
                        KeyFrameScheme.KeyFrameSchemeSerializer), value.enterKeyFrames)
                }

                // exitKeyFrames
                if (shouldEncodeElementDefault(descriptor, 1) || value.exitKeyFrames != null) {
                    encodeNullableSerializableElement(descriptor, 1, ListSerializer(
                        KeyFrameScheme.KeyFrameSchemeSerializer), value.exitKeyFrames)
                }

                // cubicBezier
                if (shouldEncodeElementDefault(descriptor, 2) || value.cubicBezier != null) {
                    encodeNullableSerializableElement(descriptor, 2, ListSerializer(Float.serializer()), value.cubicBezier)
                }

                // duration
                if (shouldEncodeElementDefault(descriptor, 3) || value.duration == null || value.duration != 600L) {
                    // Null is written because its default is not null: a duration of 300 is
                    // written as 300 and 600 is left out, while null is written explicitly, since
                    // leaving it out would decode back as 600.
                    encodeNullableSerializableElement(descriptor, 3, Long.serializer(), value.duration)
                }

                // animatedBy
                if (shouldEncodeElementDefault(descriptor, 4) || value.animatedBy != AnimatedBy.Box) {
                    // Null also differs from Box and is therefore written, so a null animatedBy
                    // survives the round trip instead of turning back into Box.
                    encodeNullableSerializableElement(descriptor, 4, AnimatedBy.serializer(), value.animatedBy)
                }

                // direction
                if (shouldEncodeElementDefault(descriptor, 5) || value.direction != null) {
                    // Direction and name default to null, so they are written only when set, and
                    // an omitted key decodes back to null.
                    encodeNullableSerializableElement(descriptor, 5, AnimationDirection.serializer(), value.direction)
                }

                // name
                if (shouldEncodeElementDefault(descriptor, 6) || value.name != null) {
                    encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.name)
                }
            }
        }
    }
}
