/*
 * Holds a condition that links a group, a story and an interactive item to a rule, plus a mutable
 * satisfied flag, and converts it through a hand-written serializer. Deserialize collects the
 * elements into locals, marks each one it finds in a bit mask, rejects input missing any of the
 * first five, then builds the object and sets the flag afterwards. Serialize always writes the
 * five required elements, and writes the flag only when it is true or defaults are requested.
 */
package animation

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * The one-letter serial names are the keys used in encoded data and must equal the element names
 * in the descriptor below.
 */
@Serializable(with = StoryCondition.Serializer::class)
internal data class StoryCondition(

    @SerialName("g")
    var groupId: String,
    @SerialName("s")
    var storyId: String,
    @SerialName("i")
    var interactiveId: String,
    @SerialName("r")
    var rule: StoryRule,
    @SerialName("t")
    var interactiveType: String
) {
    // Declared outside the constructor, so it takes no part in equals, hashCode and toString.
    @SerialName("isSatisfied")
    var isSatisfied: Boolean = false

    @OptIn(InternalSerializationApi::class)
    internal object Serializer : GeneratedSerializer<StoryCondition> {
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("com.fentavio.peltedor.data.StoryCondition") {
                element<String>("g", isOptional = false)
                element<String>("s", isOptional = false)
                element<String>("i", isOptional = false)
                // The rule element takes its descriptor from StoryRule's companion, which is also
                // passed as the serializer for index 3 in childSerializers and both methods.
                element("r", StoryRule.Companion.descriptor, isOptional = false)
                element<String>("t", isOptional = false)
                // This is the only optional element; the other five must be present, and
                // deserialize enforces that with its mask check.
                element<Boolean>("isSatisfied", isOptional = true)
            }

        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(),
            String.serializer(),
            String.serializer(),
            StoryRule.Companion,
            String.serializer(),
            Boolean.serializer()
        )

        /**
         * Reads into nullable locals instead of building the object early, because the required
         * properties have no defaults and the constructor can only run once every one of them has
         * been found.
         */
        override fun deserialize(decoder: Decoder): StoryCondition {
            var groupId: String? = null
            var storyId: String? = null
            var interactiveId: String? = null
            var rule: StoryRule? = null
            var interactiveType: String? = null
            var isSatisfied: Boolean = false
            // Bit n marks element n as read: 1, 2, 4, 8, 0x10 and 0x20 stand for indices 0 to 5.
            var seen = 0

            decoder.decodeStructure(descriptor) {
                if (decodeSequentially()) {
                    groupId = decodeStringElement(descriptor, 0)
                    storyId = decodeStringElement(descriptor, 1)
                    interactiveId = decodeStringElement(descriptor, 2)
                    rule = decodeSerializableElement(descriptor, 3, StoryRule.Companion, null)
                    interactiveType = decodeStringElement(descriptor, 4)
                    isSatisfied = decodeBooleanElement(descriptor, 5)
                    // The ordered path reads all six elements, so all six bits are set at once,
                    // and 63 is 0x3F.
                    seen = 63
                } else {
                    while (true) {
                        when (val index = decodeElementIndex(descriptor)) {
                            0 -> {
                                groupId = decodeStringElement(descriptor, 0)
                                seen = seen or 1
                            }
                            1 -> {
                                storyId = decodeStringElement(descriptor, 1)
                                seen = seen or 2
                            }
                            2 -> {
                                interactiveId = decodeStringElement(descriptor, 2)
                                seen = seen or 4
                            }
                            3 -> {
                                // The rule read so far is passed in as the previous value, so the
                                // format can merge a repeated key.
                                rule = decodeSerializableElement(descriptor, 3, StoryRule.Companion, rule)
                                seen = seen or 8
                            }
                            4 -> {
                                interactiveType = decodeStringElement(descriptor, 4)
                                seen = seen or 0x10
                            }
                            5 -> {
                                isSatisfied = decodeBooleanElement(descriptor, 5)
                                seen = seen or 0x20
                            }
                            -1 -> break
                            else -> throw SerializationException("Unexpected index $index")
                        }
                    }
                }
            }

            // The first five elements are required.
            if (31 != (seen and 31)) {
                // Example: input without "r" but with the flag gives seen 1|2|4|0x10|0x20 = 55,
                // and 55 and 31 is 23, so bit 8 is clear and the exception names that field.
                throwMissingFieldException(seen, 31, descriptor)
            }
            // Past the check each required local holds a value, so the non-null assertions
            // succeed. The flag is set on the new object because the constructor has no parameter
            // for it, and it stays false if the input left it out.
            return StoryCondition(groupId!!, storyId!!, interactiveId!!, rule!!, interactiveType!!).also {
                it.isSatisfied = isSatisfied
            }
        }

        override fun serialize(encoder: Encoder, value: StoryCondition) {
            encoder.encodeStructure(descriptor) {
                encodeStringElement(descriptor, 0, value.groupId)
                encodeStringElement(descriptor, 1, value.storyId)
                encodeStringElement(descriptor, 2, value.interactiveId)
                encodeSerializableElement(descriptor, 3, StoryRule.Companion, value.rule)
                encodeStringElement(descriptor, 4, value.interactiveType)
                // A false flag is skipped under a format that omits defaults, and decoding then
                // gets false from the local's initial value, so the value still round-trips.
                if (
                    shouldEncodeElementDefault(descriptor, 5)
                    || value.isSatisfied
                ) {
                    encodeBooleanElement(descriptor, 5, value.isSatisfied)
                }
            }
        }
    }
}
