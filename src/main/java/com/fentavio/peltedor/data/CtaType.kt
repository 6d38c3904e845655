/*
 * Maps the two call-to-action kinds to their API strings; the enum's companion is the serializer
 * that writes and reads those strings.
 */
package com.fentavio.peltedor.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal enum class CtaType(val apiName: String) {
    CTA("cta"),
    Sheet("sheet");

    companion object : KSerializer<CtaType> {

        /**
         * Declares a primitive string form, so each value encodes as a bare string such as
         * "sheet", not as an object.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("CTAType", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: CtaType) {
            encoder.encodeString(value.apiName)
        }

        // Any value other than "cta" is read as Sheet.
        override fun deserialize(decoder: Decoder): CtaType =
            when (decoder.decodeString()) {
                // Matching is exact and case-sensitive, so "CTA" decodes as Sheet.
                CTA.apiName -> CTA
                else -> Sheet
            }
    }
}
