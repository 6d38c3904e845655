/*
 * Maps text background styles to and from their lowercase string form for kotlinx.serialization,
 * with the companion holding one shared string descriptor and a nullable serializer that reuses
 * it. Unknown strings decode to null, and a null value encodes as "none".
 */
package com.fentavio.peltedor.config.styling

import app.serialization.KSerializer

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

enum class TextBackgroundType(val value: String) {

    SHARP("sharp"),
    SOFT("soft"),
    ROUND("round"),
    RETRO("retro");

    companion object {
        internal val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("PeltedorTextBackgroundType", PrimitiveKind.STRING)
        internal val serializer: KSerializer<TextBackgroundType?> =
            TextBackgroundTypeSerializer()
    }

    internal class TextBackgroundTypeSerializer : KSerializer<TextBackgroundType?> {

        override val descriptor: SerialDescriptor
            get() = TextBackgroundType.descriptor

        override fun serialize(encoder: Encoder, value: TextBackgroundType?) {
            // A null value is written as "none", which deserialize does not match, so it reads
            // back as null.
            encoder.encodeString(value?.value ?: "none")
        }

        override fun deserialize(decoder: Decoder): TextBackgroundType? {
            val data = decoder.decodeString()

            // Any string other than the four listed, including case variants such as "Sharp",
            // yields null rather than throwing.
            return when {
                data == "sharp" -> SHARP
                data == "soft" -> SOFT
                data == "round" -> ROUND
                data == "retro" -> RETRO
                else -> null
            }
        }
    }
}
