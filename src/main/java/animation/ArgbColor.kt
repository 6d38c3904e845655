package animation

import android.graphics.Color
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A colour sent as "#RRGGBB" or "#AARRGGBB".
 */
internal data class ArgbColor(val argb: Int) {
    companion object {
        val serializer = object : KSerializer<ArgbColor> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ArgbColor", PrimitiveKind.STRING)

            override fun deserialize(decoder: Decoder): ArgbColor = ArgbColor(Color.parseColor(decoder.decodeString()))

            override fun serialize(encoder: Encoder, value: ArgbColor) {
                encoder.encodeString(String.format("#%08X", value.argb))
            }
        }
    }
}
