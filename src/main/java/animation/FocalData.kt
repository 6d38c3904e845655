/*
 * Holds a focal point of three nullable floats and converts it to and from kotlinx.serialization
 * formats through a hand-written serializer. Serializing leaves out any field equal to its default
 * unless the format asks for defaults. Deserializing records in a bit mask which fields appeared
 * and gives each absent one its default. The defaults 50, 50 and 1 are written separately in the
 * constructor, in serialize and in deserialize, so a change to one must be made in all three.
 */
package animation

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Focal point coordinates; [x] and [y] default to 50 and [z] to 1.
 */
@Serializable(with = FocalData.FocalDataSerializer::class)
data class FocalData(
    val x: Float? = 50F,
    val y: Float? = 50F,
    val z: Float? = 1F
) {
    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    object FocalDataSerializer : GeneratedSerializer<FocalData> {
        /**
         * Element indices 0, 1 and 2 here are the indices serialize and deserialize use for x, y
         * and z. Marking all three optional lets input that omits them decode without error.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("com.fentavio.peltedor.data.FocalData") {
                element("x", Float.serializer().nullable.descriptor, isOptional = true)
                element("y", Float.serializer().nullable.descriptor, isOptional = true)
                element("z", Float.serializer().nullable.descriptor, isOptional = true)
            }

        /**
         * The order must match the descriptor's element indices.
         */
        override fun childSerializers(): Array<KSerializer<*>> =
            arrayOf(Float.serializer().nullable, Float.serializer().nullable, Float.serializer().nullable)

        override fun serialize(encoder: Encoder, value: FocalData) {
            val output = encoder.beginStructure(descriptor)
            // A null x differs from 50F, so it is written out as an explicit null, while x = 50F
            // is skipped unless the format encodes defaults.
            if (output.shouldEncodeElementDefault(descriptor, 0) || value.x != 50F) {
                output.encodeNullableSerializableElement(descriptor, 0, Float.serializer(), value.x)
            }
            if (output.shouldEncodeElementDefault(descriptor, 1) || value.y != 50F) {
                output.encodeNullableSerializableElement(descriptor, 1, Float.serializer(), value.y)
            }
            if (output.shouldEncodeElementDefault(descriptor, 2) || value.z != 1F) {
                output.encodeNullableSerializableElement(descriptor, 2, Float.serializer(), value.z)
            }
            output.endStructure(descriptor)
        }

        /**
         * The locals start as null and are only kept if the mask shows the element was read.
         */
        override fun deserialize(decoder: Decoder): FocalData {
            var x: Float? = null
            var y: Float? = null
            var z: Float? = null
            // bit mask of the elements that were present in the input
            var seen = 0
            decoder.beginStructure(descriptor).apply {
                var hasMoreElements: Boolean
                // In sequential mode the decoder supplies every element in order, so each is read
                // once and the mask is set to 7 (bits 1, 2 and 4).
                if (this.decodeSequentially()) {
                    hasMoreElements = false
                    x = this.decodeNullableSerializableElement(descriptor, 0, Float.serializer(), x)
                    y = this.decodeNullableSerializableElement(descriptor, 1, Float.serializer(), y)
                    z = this.decodeNullableSerializableElement(descriptor, 2, Float.serializer(), z)
                    seen = 7
                } else {
                    hasMoreElements = true
                }
                // Otherwise the decoder reports each present element's index in any order until it
                // returns -1. An index outside 0 to 2 throws.
                while (hasMoreElements) {
                    when (val index = this.decodeElementIndex(descriptor)) {
                        0 -> {
                            x = this.decodeNullableSerializableElement(descriptor, 0, Float.serializer(), x)
                            seen = seen or 1
                        }
                        1 -> {
                            y = this.decodeNullableSerializableElement(descriptor, 1, Float.serializer(), y)
                            seen = seen or 2
                        }
                        2 -> {
                            z = this.decodeNullableSerializableElement(descriptor, 2, Float.serializer(), z)
                            seen = seen or 4
                        }
                        -1 -> hasMoreElements = false
                        else -> throw UnknownFieldException(index)
                    }
                }
            }.endStructure(descriptor)
            // A field that was present keeps its decoded value, even when that value is null. For
            // example, input with only y as null gives seen = 2, so the result is x = 50, y =
            // null, z = 1.
            return FocalData(
                if (seen and 1 == 0) 50F else x,
                if (seen and 2 == 0) 50F else y,
                if (seen and 4 == 0) 1F else z
            )
        }
    }
}
