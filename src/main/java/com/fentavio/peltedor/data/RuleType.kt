/*
 * Represents the rule type in serialized data, where SELECT is the only constant and is written as
 * "select". The serializer is non-nullable, unlike the nullable serializers of the other enums, so
 * decoding always produces a constant.
 */
package com.fentavio.peltedor.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal enum class RuleType(val value: String) {

    SELECT("select");

    internal companion object {
        internal val serializer = RuleTypeSerializer()
        internal val descriptor = PrimitiveSerialDescriptor("RuleType", PrimitiveKind.STRING)
    }

    /**
     * Typed as KSerializer<RuleType> rather than a nullable type, so any property it handles must
     * always hold a value.
     */
    internal class RuleTypeSerializer : KSerializer<RuleType> {
        override val descriptor: SerialDescriptor
            get() = RuleType.descriptor

        override fun deserialize(decoder: Decoder): RuleType {
            // SELECT is the only rule type, so any other value falls back to it
            return when (decoder.decodeString()) {
                SELECT.value -> SELECT
                else -> SELECT
            }
        }

        /**
         * Writes the lowercase value, so SELECT becomes "select", which deserialize reads back as
         * SELECT.
         */
        override fun serialize(encoder: Encoder, value: RuleType) {
            encoder.encodeString(value.value)
        }
    }
}
