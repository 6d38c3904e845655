package app.serialization

import app.serialization.descriptors.SerialDescriptor
import app.serialization.encoding.Decoder

/**
 * Read side; descriptor describes the shape that deserialize decodes.
 */
public interface Deserializer<T> {


    public fun deserialize(decoder: Decoder): T


    public val descriptor: SerialDescriptor
}
