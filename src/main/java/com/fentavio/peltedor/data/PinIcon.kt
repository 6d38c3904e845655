/*
 * Converts pin icon choices to and from the lowercase strings used in serialized data. The
 * companion holds one shared serializer and a string-kind descriptor that the serializer reports.
 * Decoding turns unknown text into null instead of failing.
 */
package com.fentavio.peltedor.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Each constant's value is the exact text that is written and matched, so renaming a value stops
 * already stored data from decoding to that icon.
 */
internal enum class PinIcon(val value: String) {

    Pin("pin"),
    Star("star");

    internal companion object {
        internal val serializer = PinIconSerializer()
        internal val descriptor = PrimitiveSerialDescriptor("PinIcon", PrimitiveKind.STRING)
    }

    internal class PinIconSerializer : KSerializer<PinIcon?> {
        override val descriptor: SerialDescriptor
            get() = PinIcon.descriptor

        override fun deserialize(decoder: Decoder): PinIcon? {
            // Matching is exact and case-sensitive: "pin" gives Pin, while "Pin" or "heart" give
            // null.
            return when (decoder.decodeString()) {
                Pin.value -> Pin
                Star.value -> Star
                else -> null
            }
        }

        override fun serialize(encoder: Encoder, value: PinIcon?) {
            if (value == null) return
            encoder.encodeString(value.value)
        }
    }
}
