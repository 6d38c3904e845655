package com.fentavio.peltedor.data

import app.serialization.d_2
import gp.f_2
import gp.l_2

/**
 * The lowercase value, not the enum name, is what deserialize compares against and serialize
 * passes on.
 */
internal enum class RuleType(val value: String) {

    SELECT("select");

    internal companion object {
        internal val serializer = RuleTypeSerializer()
        internal val descriptor = l_2.b("RuleType", gp.e_2.i_2.a)
    }

    internal class RuleTypeSerializer : d_2<RuleType> {
        override val descriptor: f_2
            get() = RuleType.descriptor

        override fun deserialize(decoder: hp.e_2): RuleType {
            // SELECT is the only rule type, so any other value falls back to it
            return when (decoder.r()) {
                SELECT.value -> SELECT
                else -> SELECT
            }
        }

        override fun serialize(encoder: hp.f_2, value: RuleType) {
            // Passing value.value means SELECT round-trips as "select", matching the branch in
            // deserialize.
            encoder.F(value.value)
        }
    }
}
