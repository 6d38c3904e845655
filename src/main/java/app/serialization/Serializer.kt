/*
 * Encoding contract: write a T to an Encoder, with a descriptor for its serial form.
 */
package app.serialization

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Encoder

public interface Serializer<T> {

    public fun serialize(encoder: Encoder, value: T)

    public val descriptor: SerialDescriptor
}
