/*
 * Serializes and deserializes values by looking up a serializer at call time in the encoder's or
 * decoder's serializers module, so the choice depends on the module in use rather than on
 * construction. The descriptor has contextual kind and wraps the class, so callers can tell the
 * real format is chosen later.
 */
package app.serialization

import app.serialization.classes.SerializableClass
import app.serialization.descriptors.SerialDescriptor
import app.serialization.descriptors.SerialKind
import app.serialization.descriptors.contextualDescriptor
import app.serialization.descriptors.serialDescriptor
import app.serialization.encoding.Decoder
import app.serialization.encoding.Encoder
import app.serialization.modules.SerializersModule
import app.serialization.polymorphic.serializerNotRegistered

internal class ContextualSerializer<T : Any>(
    private val serializableClass: SerializableClass<T>,
    private val fallbackSerializer: KSerializer<T>?,
    typeArgumentsSerializers: Array<KSerializer<*>>
) : KSerializer<T> {

    private val typeArgumentsSerializers: List<KSerializer<*>> = typeArgumentsSerializers.asList()

    /**
     * Annotations are copied from the fallback's descriptor, or left empty when there is no
     * fallback.
     */
    override val descriptor: SerialDescriptor = contextualDescriptor(serialDescriptor("kotlinx.serialization.ContextualSerializer", SerialKind.CONTEXTUAL) {
        annotations = fallbackSerializer?.descriptor?.annotations ?: emptyList()
    }, serializableClass)

    /**
     * Lookup order is the module's contextual entry for the class with these type-argument
     * serializers, then the fallback, then serializerNotRegistered, so a class missing from the
     * module with no fallback ends there.
     */
    private fun findSerializer(serializersModule: SerializersModule): KSerializer<T> =
        serializersModule.getContextual(serializableClass, typeArgumentsSerializers)
            ?: fallbackSerializer
            ?: serializerNotRegistered(serializableClass)

    override fun deserialize(decoder: Decoder): T = decoder.decodeSerializableValue(findSerializer(decoder.serializersModule))


    override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(findSerializer(encoder.serializersModule), value)
}
