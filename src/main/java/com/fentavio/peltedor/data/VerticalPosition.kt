/*
 * Converts vertical positions to and from their lowercase string names. The companion object is
 * the enum's serializer, so any serializable field of this type is read and written as a plain
 * string.
 */
package com.fentavio.peltedor.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = VerticalPosition.Companion::class)
internal enum class VerticalPosition (val serialName: String) {
    Top("top"),
    Center("center"),
    Bottom("bottom");

    companion object : KSerializer<VerticalPosition?> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("VerticalPosition", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: VerticalPosition?) {
            if(value == null) return
            encoder.encodeString(value.serialName)
        }

        override fun deserialize(decoder: Decoder): VerticalPosition? {
            val value = decoder.decodeString()
            // Each name is compared against serialName. "bottom" returns Bottom, and an
            // unrecognised value such as "middle" returns null rather than throwing, so callers
            // must handle a missing position.
            return when(value) {
                Top.serialName -> Top
                Center.serialName -> Center
                Bottom.serialName -> Bottom
                else -> null
            }
        }
    }
}
