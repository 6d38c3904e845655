/*
 * Maps the three text alignments to the lowercase strings used in serialized data and back again.
 * The companion object is the serializer named in the enum's annotation.
 */
package com.fentavio.peltedor.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = TextAlignment.Companion::class)
internal enum class TextAlignment (val serialName: String) {
    Start("start"),
    Center("center"),
    End("end");

    /**
     * It is declared as a serializer of the nullable type so that decoding can return null instead
     * of failing.
     */
    companion object : KSerializer<TextAlignment?> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("TextAlignment", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: TextAlignment?) {
            if(value == null) return
            encoder.encodeString(value.serialName)
        }

        override fun deserialize(decoder: Decoder): TextAlignment? {
            val value = decoder.decodeString()
            // Matching is exact and case-sensitive: "center" yields Center, while "Center" or any
            // unknown string decodes to null.
            return when(value) {
                Start.serialName -> Start
                Center.serialName -> Center
                End.serialName -> End
                else -> null
            }
        }
    }
}
