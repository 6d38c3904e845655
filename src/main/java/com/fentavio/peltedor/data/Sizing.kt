package com.fentavio.peltedor.data

import app.serialization.d_2
import gp.f_2
import gp.l_2

internal enum class Sizing(val value: String) {

    Fit("fit"),
    Fill("fill");

    internal companion object {
        internal val serializer = SizingSerializer()
        internal val descriptor = l_2.b("Sizing", gp.e_2.i_2.a)
    }

    internal class SizingSerializer : d_2<Sizing?> {
        override val descriptor: f_2
            get() = Sizing.descriptor

        override fun deserialize(decoder: hp.e_2): Sizing? {
            // Only exact "fit" or "fill" match; other strings, including different case, give
            // null.
            return when (decoder.r()) {
                Fit.value -> Fit
                Fill.value -> Fill
                else -> null
            }
        }

        override fun serialize(encoder: hp.f_2, value: Sizing?) {
            // A null sizing returns before the encoder is called, matching the null deserialize
            // gives for unknown values.
            if (value == null) return
            encoder.F(value.value)
        }
    }
}
