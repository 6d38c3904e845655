/*
 * Decoding contract: read a T from a Decoder, with a descriptor for its serial form.
 */
package app.serialization

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder

public interface Deserializer<T> {


    public fun deserialize(decoder: Decoder): T


    public val descriptor: SerialDescriptor
}
