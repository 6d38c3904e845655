/*
 * Resolves the concrete subtype serializer for a polymorphic base, from a decoded class name or a
 * value's runtime class, and throws when none is registered.
 */
package app.serialization

import app.serialization.encoding.DecoderBase
import app.serialization.encoding.Encoder
import app.serialization.polymorphic.PolymorphicSerializerBase
import app.serialization.polymorphic.throwSubtypeNotRegistered

/**
 * klassName, which may be null, is passed unchanged to the error when the lookup finds nothing.
 */
internal fun <T : Any> PolymorphicSerializerBase<T>.findPolymorphicDecoder(decoder: DecoderBase, klassName: String?): Deserializer<T> =
    findPolymorphicSerializerOrNull(decoder, klassName) ?: throwSubtypeNotRegistered(klassName, baseClass)


internal fun <T : Any> PolymorphicSerializerBase<T>.findPolymorphicEncoder(encoder: Encoder, value: T): Serializer<T> =
    findPolymorphicSerializerOrNull(encoder, value) ?: throwSubtypeNotRegistered(value::class, baseClass)
