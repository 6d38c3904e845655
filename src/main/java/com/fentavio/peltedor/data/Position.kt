package com.fentavio.peltedor.data

import app.serialization.d_2
import gp.f_2
import gp.l_2

/**
 * The nine constants form a three-by-three grid; each value is the snake_case string matched in
 * deserialize.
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
        internal val descriptor = l_2.b("Position", gp.e_2.i_2.a)
    }

    internal class PositionSerializer : d_2<Position?> {
        override val descriptor: f_2
            get() = Position.descriptor

        override fun deserialize(decoder: hp.e_2): Position? {
            // Matching is exact: "Top_Left" or an unknown string gives null. A new constant needs
            // its own branch here.
            return when (decoder.r()) {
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

        override fun serialize(encoder: hp.f_2, value: Position?) {
            // A null position returns without calling the encoder.
            if (value == null) return
            encoder.F(value.value)
        }
    }
}
