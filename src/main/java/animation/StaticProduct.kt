/*
 * Holds a product record whose six properties are all optional strings or a list of strings, and
 * converts it to and from any kotlinx.serialization format through a hand-written serializer. The
 * descriptor fixes the element order, and deserialize, serialize and childSerializers all address
 * elements by the same indices 0 to 5, so adding or reordering a property means changing all four
 * together. Decoding leaves any element missing from the input at null, which matches the
 * constructor defaults, so no key is required. Encoding drops null properties unless the format
 * asks for defaults to be written.
 */
package animation

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Points every serializer lookup for this class at the nested object below instead of a
 * plugin-generated one, and each serial name here must equal the matching element name in that
 * object's descriptor.
 */
@Serializable(with = StaticProduct.Serializer::class)
internal data class StaticProduct(
    @SerialName("title")
    val title: String? = null,
    @SerialName("price")
    val price: String? = null,
    @SerialName("sales_price")
    val salesPrice: String? = null,
    @SerialName("lowest_price")
    val lowestPrice: String? = null,
    @SerialName("url")
    val url: String? = null,
    @SerialName("image_urls")
    val imageUrls: List<String>? = null
) {
    /**
     * The opt-in is needed because GeneratedSerializer is marked as internal library API, and that
     * interface is also what requires childSerializers.
     */
    @OptIn(InternalSerializationApi::class)
    internal object Serializer : GeneratedSerializer<StaticProduct> {
        /**
         * Every element is optional, so formats that check the descriptor accept input with any
         * key missing, and each type is nullable, so an explicit null is accepted as well.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("com.fentavio.peltedor.data.StaticProduct") {
                element<String?>("title", isOptional = true)
                element<String?>("price", isOptional = true)
                element<String?>("sales_price", isOptional = true)
                element<String?>("lowest_price", isOptional = true)
                element<String?>("url", isOptional = true)
                element<List<String>?>("image_urls", isOptional = true)
            }

        /**
         * Must list the element serializers in descriptor order: five nullable strings, then the
         * nullable list of strings at index 5.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            ListSerializer(String.serializer()).nullable
        )

        /**
         * Works with either an ordered stream or keyed input, and the locals start at null so any
         * element the input never supplies keeps its default.
         */
        override fun deserialize(decoder: Decoder): StaticProduct {
            return decoder.decodeStructure(descriptor) {
                var title: String? = null
                var price: String? = null
                var salesPrice: String? = null
                var lowestPrice: String? = null
                var url: String? = null
                var imageUrls: List<String>? = null
                // True only when the format will deliver every element in descriptor order, so
                // each one is read at its fixed index without asking which comes next.
                if (decodeSequentially()) {
                    title = decodeNullableSerializableElement(descriptor, 0, String.serializer())
                    price = decodeNullableSerializableElement(descriptor, 1, String.serializer())
                    salesPrice = decodeNullableSerializableElement(descriptor, 2, String.serializer())
                    lowestPrice =
                        decodeNullableSerializableElement(descriptor, 3, String.serializer())
                    url = decodeNullableSerializableElement(descriptor, 4, String.serializer())
                    imageUrls = decodeNullableSerializableElement(
                        descriptor,
                        5,
                        ListSerializer(String.serializer())
                    )
                } else {
                    // Asks the format for the next element index until it returns -1, the
                    // library's end marker, because keyed input may list elements in any order or
                    // leave them out.
                    while (true) {
                        when (val index = decodeElementIndex(descriptor)) {
                            // The value read so far is passed in as the previous value, so if a
                            // key appears twice the format may merge with or replace the first
                            // reading.
                            0 -> title =
                                decodeNullableSerializableElement(descriptor, 0, String.serializer(), title)
                            1 -> price =
                                decodeNullableSerializableElement(descriptor, 1, String.serializer(), price)
                            2 -> salesPrice =
                                decodeNullableSerializableElement(descriptor, 2, String.serializer(), salesPrice)
                            3 -> lowestPrice =
                                decodeNullableSerializableElement(descriptor, 3, String.serializer(), lowestPrice)
                            4 -> url =
                                decodeNullableSerializableElement(descriptor, 4, String.serializer(), url)
                            5 -> imageUrls = decodeNullableSerializableElement(
                                descriptor,
                                5,
                                ListSerializer(String.serializer()),
                                imageUrls
                            )
                            -1 -> break
                            else -> throw SerializationException("Unexpected index $index")
                        }
                    }
                }
                // Built only after the whole structure is read, so input holding just a title of
                // "Lamp" gives title "Lamp" and the other five properties null.
                StaticProduct(
                    title = title,
                    price = price,
                    salesPrice = salesPrice,
                    lowestPrice = lowestPrice,
                    url = url,
                    imageUrls = imageUrls
                )
            }
        }

        /**
         * Writes each non-null property under its serial name, and skips a null property unless
         * the format asks for defaults too, since null is every property's default.
         */
        override fun serialize(encoder: Encoder, value: StaticProduct) {
            encoder.encodeStructure(descriptor) {
                // Example: with only price set to "9.99" and a format that skips defaults, only
                // element 1 is written, and decoding that output gives back an equal object.
                if (shouldEncodeElementDefault(descriptor, 0) || value.title != null) {
                    encodeNullableSerializableElement(
                        descriptor,
                        0,
                        String.serializer(),
                        value.title
                    )
                }
                if (shouldEncodeElementDefault(descriptor, 1) || value.price != null) {
                    encodeNullableSerializableElement(
                        descriptor,
                        1,
                        String.serializer(),
                        value.price
                    )
                }
                if (shouldEncodeElementDefault(descriptor, 2) || value.salesPrice != null) {
                    encodeNullableSerializableElement(
                        descriptor,
                        2,
                        String.serializer(),
                        value.salesPrice
                    )
                }
                if (shouldEncodeElementDefault(descriptor, 3) || value.lowestPrice != null) {
                    encodeNullableSerializableElement(
                        descriptor,
                        3,
                        String.serializer(),
                        value.lowestPrice
                    )
                }
                if (shouldEncodeElementDefault(descriptor, 4) || value.url != null) {
                    encodeNullableSerializableElement(
                        descriptor,
                        4,
                        String.serializer(),
                        value.url
                    )
                }
                // The list goes through the same test, so an empty list is not null and is still
                // written.
                if (shouldEncodeElementDefault(descriptor, 5) || value.imageUrls != null) {
                    encodeNullableSerializableElement(
                        descriptor,
                        5,
                        ListSerializer(String.serializer()),
                        value.imageUrls
                    )
                }
            }
        }
    }
}
