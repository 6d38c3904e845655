/*
 * Encodes the two sizing modes, fit and fill, as lowercase strings and decodes them back,
 * returning null for any other text. The serializer reports the companion's STRING descriptor, so
 * both use the serial name "Sizing".
 */
package com.fentavio.peltedor.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * value is the serialized text, so it must stay the same for stored data to keep decoding to the
 * same constant.
 */
internal enum class Sizing(val value: String) {

    Fit("fit"),
    Fill("fill");

    internal companion object {
        internal val serializer = SizingSerializer()
        internal val descriptor = PrimitiveSerialDescriptor("Sizing", PrimitiveKind.STRING)
    }

    internal class SizingSerializer : KSerializer<Sizing?> {
        override val descriptor: SerialDescriptor
            get() = Sizing.descriptor

        /**
         * The comparison is case-sensitive: "FIT" gives null, and only "fit" and "fill" map to
         * constants.
         */
        override fun deserialize(decoder: Decoder): Sizing? {
            return when (decoder.decodeString()) {
                Fit.value -> Fit
                Fill.value -> Fill
                else -> null
            }
        }

        override fun serialize(encoder: Encoder, value: Sizing?) {
            if (value == null) return
            encoder.encodeString(value.value)
        }
    }
}
