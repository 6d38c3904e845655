/*
 * Polymorphic serializer base whose descriptor getter throws NullPointerException on every access.
 */
package app.serialization

import app.serialization.descriptors.SerialDescriptor
import app.serialization.polymorphic.PolymorphicSerializerBase

internal class FailingPolymorphicSerializer<T : Any> : PolymorphicSerializerBase<T>() {
    override val descriptor: SerialDescriptor
        get() = null!!
}
