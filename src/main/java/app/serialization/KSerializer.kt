/*
 * Joins Serializer and Deserializer into one type sharing a single descriptor.
 */
package app.serialization

import kotlinx.serialization.descriptors.SerialDescriptor

public interface KSerializer<T> : Serializer<T>, Deserializer<T> {
    public override val descriptor: SerialDescriptor
}
