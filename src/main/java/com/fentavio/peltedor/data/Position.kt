/*
 * Converts nine placement constants, three rows by three columns, to and from snake_case strings
 * for kotlinx serialization. The companion keeps one serializer instance and a STRING primitive
 * descriptor that the serializer returns. Decoding compares the read string with each constant's
 * value and yields null when none matches.
 */
package com.fentavio.peltedor.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * value is the stored form of each constant, and each one is distinct, so every string matches at
 * most one branch in the decoder.
 */
internal enum class Position(val value: String) {

    TopLeft("top_left"),
    TopCenter("top_center"),
    TopRight("top_right"),
    Left("left"),
    Center("center"),
    Right("right"),
    BottomLeft("bottom_left"),
    BottomCenter("bottom_center"),
    BottomRight("bottom_right");

    internal companion object {
        internal val serializer = PositionSerializer()
        internal val descriptor = PrimitiveSerialDescriptor("Position", PrimitiveKind.STRING)
    }

    internal class PositionSerializer : KSerializer<Position?> {
        override val descriptor: SerialDescriptor
            get() = Position.descriptor

        override fun deserialize(decoder: Decoder): Position? {
            // A new constant also needs its own branch here. Without one, its string decodes to
            // null, so a value written by serialize would not read back as the same constant.
            return when (decoder.decodeString()) {
                TopLeft.value -> TopLeft
                TopCenter.value -> TopCenter
                TopRight.value -> TopRight
                Left.value -> Left
                Center.value -> Center
                Right.value -> Right
                BottomLeft.value -> BottomLeft
                BottomCenter.value -> BottomCenter
                BottomRight.value -> BottomRight
                else -> null
            }
        }

        override fun serialize(encoder: Encoder, value: Position?) {
            if (value == null) return
            encoder.encodeString(value.value)
        }
    }
}
