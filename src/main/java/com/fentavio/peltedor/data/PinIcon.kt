package com.fentavio.peltedor.data

import app.serialization.d_2
import gp.f_2
import gp.l_2

internal enum class PinIcon(val value: String) {

    Pin("pin"),
    Star("star");

    internal companion object {
        internal val serializer = PinIconSerializer()
        internal val descriptor = l_2.b("PinIcon", gp.e_2.i_2.a)
    }

    internal class PinIconSerializer : d_2<PinIcon?> {
        override val descriptor: f_2
            get() = PinIcon.descriptor

        override fun deserialize(decoder: hp.e_2): PinIcon? {
            // Matching is exact and case-sensitive: "Pin" or an unknown string gives null rather
            // than an error.
            return when (decoder.r()) {
                Pin.value -> Pin
                Star.value -> Star
                else -> null
            }
        }

        override fun serialize(encoder: hp.f_2, value: PinIcon?) {
            // A null icon returns without calling the encoder.
            if (value == null) return
            encoder.F(value.value)
        }
    }
}
