/*
 * Converts the animation unit between enum constants and their lowercase strings for
 * kotlinx.serialization, with the companion holding the string descriptor and the serializer that
 * reuses it. Decoding never fails, because unmatched strings fall back to Box.
 */
package com.fentavio.peltedor.data

import app.serialization.KSerializer

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal enum class AnimatedBy(val value: String) {

    Box("box"),
    Line("line"),
    Word("word"),
    Letter("letter");

    companion object {
        internal val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("AnimatedBy", PrimitiveKind.STRING)
        val serializer: KSerializer<AnimatedBy> = AnimatedBySerializer()
    }

    internal class AnimatedBySerializer : KSerializer<AnimatedBy> {
        override val descriptor: SerialDescriptor
            get() = AnimatedBy.descriptor

        override fun serialize(encoder: Encoder, value: AnimatedBy) {
            encoder.encodeString(value.value)
        }

        override fun deserialize(decoder: Decoder): AnimatedBy {
            val value = decoder.decodeString()
            // "box" has no branch of its own, so it, an empty string and any unknown value such as
            // "char" all reach else and give Box.
            return when {
                value == "word" -> Word
                value == "line" -> Line
                value == "letter" -> Letter
                else -> Box
            }
        }
    }
}
