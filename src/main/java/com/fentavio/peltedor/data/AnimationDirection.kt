/*
 * Serializes the animation direction as "asc" or "desc" through the companion's string descriptor,
 * and reads it back without ever failing.
 */
package com.fentavio.peltedor.data

import app.serialization.KSerializer

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal enum class AnimationDirection(val value: String) {

    /**
     * The value strings are what serialize writes, so renaming them changes the encoded form.
     */
    Ascending("asc"),
    Descending("desc");

    companion object {
        internal val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("AnimationDirection", PrimitiveKind.STRING)
        /**
         * The serializer is created once in the companion, and its descriptor getter returns this
         * shared descriptor.
         */
        val serializer: KSerializer<AnimationDirection> = AnimationDirectionSerializer()
    }

    internal class AnimationDirectionSerializer : KSerializer<AnimationDirection> {
        override val descriptor: SerialDescriptor
            get() = AnimationDirection.descriptor

        override fun serialize(encoder: Encoder, value: AnimationDirection) {
            encoder.encodeString(value.value)
        }

        override fun deserialize(decoder: Decoder): AnimationDirection {
            val value = decoder.decodeString()
            // Only an exact "asc" maps to Ascending, so "desc", "ASC", an empty string and
            // anything else decode as Descending.
            return when {
                value == "asc" -> Ascending
                else -> Descending
            }
        }
    }
}
