/*
 * Holds the setup of a product layer. It keeps product lists grouped by ProductGroupKey, plus the
 * texts, colors, visibility flags and icons for the purchase bottom sheet, the success screen, the
 * checkout button and the wishlist. The nested serializer builds an instance from a JSON object;
 * the products array must be present and non-empty, and every other missing or mistyped key gets a
 * fixed default. After decoding, updateProductLists can replace each group's list with wishlist
 * data, and the getters read the product map in its iteration order. equals, hashCode and toString
 * each cover every field, so a new field needs changes in all three and in deserialize.
 */
package animation

import com.fentavio.peltedor.data.CtaType
import com.fentavio.peltedor.data.managers.product.STRProductItem
import jsonutils.toJsonArray
import jsonutils.toJsonObject
import jsonutils.toJsonPrimitive
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import resources.StorylyIds

/**
 * Only products is mutable: updateProductLists rewrites its values in place, and every other field
 * is fixed at construction. Each key carries a groupId, used to look up wishlist data, and a
 * productId, naming the product shown first in that group. The four wishlist fields allow null,
 * but deserialize always gives them non-null values.
 */
internal class PeltedorProductLayerItem(
    val products: MutableMap<ProductGroupKey, List<STRProductItem>>,
    val ctaType: CtaType,
    val bottomSheetPurchaseButtonText: String,
    val bottomSheetPurchaseButtonBgColor: ArgbColor,
    val bottomSheetPurchaseButtonTextColor: ArgbColor,
    val isBottomSheetPurchaseButtonIconVisible: Boolean,
    val bottomSheetPurchaseButtonIcon: String,
    val isBottomSheetQuantityVisible: Boolean,
    val isBottomSheetDescriptionVisible: Boolean,
    val isBottomSheetSalesPriceVisible: Boolean,
    val isBottomSheetPriceVisible: Boolean,
    val bottomSheetMaxVariantCount: Int,
    val bottomSheetDescriptionTitle: String,
    val successButtonCartText: String,
    val successButtonBackText: String,
    val successMessage: String,
    val isSuccessIconVisible: Boolean,
    val successCartButtonBgColor: ArgbColor,
    val successCartButtonTextColor: ArgbColor,
    val isSuccessCartButtonIconVisible: Boolean,
    val successCartButtonIcon: String,
    val successBackButtonTextColor: ArgbColor,
    val successBackButtonBgColor: ArgbColor,
    val checkoutButtonText: String,
    val totalText: String,
    val isWishlistIconVisible: Boolean?,
    val wishlistRemovedMessage: String?,
    val wishlistAddedMessage: String?,
    val wishlistIcon: String?
) {

    /**
     * Maps a CTA type string, not the ctaType field, to an id. "cart" and "purse" each get their
     * own id, and every other string, including an unknown or misspelled one, falls back to the
     * sheet id.
     */
    fun getCtaTypeId(ctaType: String): Int {
        return when (ctaType) {
            "cart" -> StorylyIds.ctaCartId
            "purse" -> StorylyIds.ctaPurseId
            else -> StorylyIds.ctaSheetId
        }
    }

    /**
     * Returns the first non-empty list in the map's iteration order, so which group wins depends
     * on the map implementation passed in. Returns null when the map is empty or every list is
     * empty.
     */
    fun getFirstNonEmptyProducts(): List<STRProductItem>? {
        return products.values.firstOrNull { it.isNotEmpty() }
    }

    /**
     * Replaces each group's list with a reordered copy of its wishlist data and marks which
     * products are saved. A key whose groupId has no entry in wishlistMap is skipped and keeps its
     * current list. No key is added or removed; only values of existing keys are overwritten.
     */
    fun updateProductLists(wishlistMap: Map<String, List<STRProductItem>>, savedProductList: List<String>) {
        products.keys.forEach { key ->
            val items = wishlistMap[key.groupId]?.toMutableList() ?: return@forEach
            items.forEach {
                // A product is marked saved only when its productId is in savedProductList. Every
                // other product is set to false, which clears any flag left by an earlier call.
                it.isWishlist = savedProductList.contains(it.productId)
            }
            // move selected product to the top
            val selectedProductIndex = items.indexOfFirst { it.productId == key.productId }
            // Only the first product with a matching id is moved; when none matches, the list
            // keeps its order. Example: items [A, B, C] with key.productId equal to C's id gives
            // index 2. removeAt(2) leaves [A, B] and returns C, and add(0, C) yields [C, A, B].
            if (selectedProductIndex != -1) {
                items.add(0, items.removeAt(selectedProductIndex))
            }
            // Each call rebuilds a matched group from wishlistMap, so the group's previous list is
            // discarded, not merged.
            products[key] = items
        }
    }

    /**
     * Collects every group's list in map iteration order and drops the empty ones. The result is
     * an empty list when no group has products; unlike getFirstNonEmptyProducts, it never returns
     * null.
     */
    fun getNonEmptyProductLists(): List<List<STRProductItem>> =
        products.mapNotNull { it.value }
            .toList()
            .filter { it.isNotEmpty() }

    /**
     * Picks the normal and selected icon ids as a pair. A null wishlistIcon, the "heart" default
     * set by deserialize, and any other unrecognized name all get the default pair.
     */
    fun getWishlistIconResources(): IconResources {
        return when (this.wishlistIcon) {
            "bookmark" -> IconResources(StorylyIds.bookmarkIcon, StorylyIds.bookmarkSelectedIcon)
            "star" -> IconResources(StorylyIds.starIcon, StorylyIds.starSelectedIcon)
            else -> IconResources(StorylyIds.defaultIcon, StorylyIds.defaultSelectedIcon)
        }
    }

    /**
     * Compares all twenty-nine fields in declaration order and stops at the first difference.
     * products is compared entry by entry, and the colors use ArgbColor's own equals. Because
     * updateProductLists changes products, an instance's equality and hash can change after it is
     * created.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PeltedorProductLayerItem) return false

        if (this.products != other.products) return false
        if (this.ctaType != other.ctaType) return false
        if (this.bottomSheetPurchaseButtonText != other.bottomSheetPurchaseButtonText) return false
        if (this.bottomSheetPurchaseButtonBgColor != other.bottomSheetPurchaseButtonBgColor) return false
        if (this.bottomSheetPurchaseButtonTextColor != other.bottomSheetPurchaseButtonTextColor) return false
        if (this.isBottomSheetPurchaseButtonIconVisible != other.isBottomSheetPurchaseButtonIconVisible) return false
        if (this.bottomSheetPurchaseButtonIcon != other.bottomSheetPurchaseButtonIcon) return false
        if (this.isBottomSheetQuantityVisible != other.isBottomSheetQuantityVisible) return false
        if (this.isBottomSheetDescriptionVisible != other.isBottomSheetDescriptionVisible) return false
        if (this.isBottomSheetSalesPriceVisible != other.isBottomSheetSalesPriceVisible) return false
        if (this.isBottomSheetPriceVisible != other.isBottomSheetPriceVisible) return false
        if (this.bottomSheetMaxVariantCount != other.bottomSheetMaxVariantCount) return false
        if (this.bottomSheetDescriptionTitle != other.bottomSheetDescriptionTitle) return false
        if (this.successButtonCartText != other.successButtonCartText) return false
        if (this.successButtonBackText != other.successButtonBackText) return false
        if (this.successMessage != other.successMessage) return false
        if (this.isSuccessIconVisible != other.isSuccessIconVisible) return false
        if (this.successCartButtonBgColor != other.successCartButtonBgColor) return false
        if (this.successCartButtonTextColor != other.successCartButtonTextColor) return false
        if (this.isSuccessCartButtonIconVisible != other.isSuccessCartButtonIconVisible) return false
        if (this.successCartButtonIcon != other.successCartButtonIcon) return false
        if (this.successBackButtonTextColor != other.successBackButtonTextColor) return false
        if (this.successBackButtonBgColor != other.successBackButtonBgColor) return false
        if (this.checkoutButtonText != other.checkoutButtonText) return false
        if (this.totalText != other.totalText) return false
        if (this.isWishlistIconVisible != other.isWishlistIconVisible) return false
        if (this.wishlistRemovedMessage != other.wishlistRemovedMessage) return false
        if (this.wishlistAddedMessage != other.wishlistAddedMessage) return false
        if (this.wishlistIcon != other.wishlistIcon) return false

        return true
    }

    /**
     * Folds the same fields, in the same order as equals, using the multiply-by-31 pattern. A
     * false flag turns a running value r into 31*r and a true one into 31*r + 1. Colors add the
     * hash of their argb value, and the nullable wishlist fields use Kotlin's null-safe hashCode,
     * which is 0 for null.
     */
    override fun hashCode(): Int {
        var result = products.hashCode()
        result = 31 * result + ctaType.hashCode()
        result = 31 * result + bottomSheetPurchaseButtonText.hashCode()
        result = 31 * result + bottomSheetPurchaseButtonBgColor.argb.hashCode()
        result = 31 * result + bottomSheetPurchaseButtonTextColor.argb.hashCode()
        result = 31 * result + (if (isBottomSheetPurchaseButtonIconVisible) 1 else 0)
        result = 31 * result + bottomSheetPurchaseButtonIcon.hashCode()
        result = 31 * result + (if (isBottomSheetQuantityVisible) 1 else 0)
        result = 31 * result + (if (isBottomSheetDescriptionVisible) 1 else 0)
        result = 31 * result + (if (isBottomSheetSalesPriceVisible) 1 else 0)
        result = 31 * result + (if (isBottomSheetPriceVisible) 1 else 0)
        result = 31 * result + bottomSheetMaxVariantCount.hashCode()
        result = 31 * result + bottomSheetDescriptionTitle.hashCode()
        result = 31 * result + successButtonCartText.hashCode()
        result = 31 * result + successButtonBackText.hashCode()
        result = 31 * result + successMessage.hashCode()
        result = 31 * result + (if (isSuccessIconVisible) 1 else 0)
        result = 31 * result + successCartButtonBgColor.argb.hashCode()
        result = 31 * result + successCartButtonTextColor.argb.hashCode()
        result = 31 * result + (if (isSuccessCartButtonIconVisible) 1 else 0)
        result = 31 * result + successCartButtonIcon.hashCode()
        result = 31 * result + successBackButtonTextColor.argb.hashCode()
        result = 31 * result + successBackButtonBgColor.argb.hashCode()
        result = 31 * result + checkoutButtonText.hashCode()
        result = 31 * result + totalText.hashCode()
        result = 31 * result + isWishlistIconVisible.hashCode()
        result = 31 * result + wishlistRemovedMessage.hashCode()
        result = 31 * result + wishlistAddedMessage.hashCode()
        result = 31 * result + wishlistIcon.hashCode()
        return result
    }

    /**
     * Prints every field by name; products prints through the map's and items' own toString, so
     * the output grows with the number of products.
     */
    override fun toString(): String {
        return "PeltedorProductLayerItem(products=$products, ctaType=$ctaType, bottomSheetPurchaseButtonText=$bottomSheetPurchaseButtonText, bottomSheetPurchaseButtonBgColor=$bottomSheetPurchaseButtonBgColor, bottomSheetPurchaseButtonTextColor=$bottomSheetPurchaseButtonTextColor, isBottomSheetPurchaseButtonIconVisible=$isBottomSheetPurchaseButtonIconVisible, bottomSheetPurchaseButtonIcon=$bottomSheetPurchaseButtonIcon, isBottomSheetQuantityVisible=$isBottomSheetQuantityVisible, isBottomSheetDescriptionVisible=$isBottomSheetDescriptionVisible, isBottomSheetSalesPriceVisible=$isBottomSheetSalesPriceVisible, isBottomSheetPriceVisible=$isBottomSheetPriceVisible, bottomSheetMaxVariantCount=$bottomSheetMaxVariantCount, bottomSheetDescriptionTitle=$bottomSheetDescriptionTitle, successButtonCartText=$successButtonCartText, successButtonBackText=$successButtonBackText, successMessage=$successMessage, isSuccessIconVisible=$isSuccessIconVisible, successCartButtonBgColor=$successCartButtonBgColor, successCartButtonTextColor=$successCartButtonTextColor, isSuccessCartButtonIconVisible=$isSuccessCartButtonIconVisible, successCartButtonIcon=$successCartButtonIcon, successBackButtonTextColor=$successBackButtonTextColor, successBackButtonBgColor=$successBackButtonBgColor, checkoutButtonText=$checkoutButtonText, totalText=$totalText, isWishlistIconVisible=$isWishlistIconVisible, wishlistRemovedMessage=$wishlistRemovedMessage, wishlistAddedMessage=$wishlistAddedMessage, wishlistIcon=$wishlistIcon)"
    }

    companion object {
        internal val serializer = PeltedorProductLayerItemSerializer()

        /**
         * The nested serializer reports this descriptor as its own.
         */
        val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PeltedorProductLayer", PrimitiveKind.STRING)
    }

    /**
     * Decoding returns null only when the products data is missing, unreadable or empty. A decoder
     * that is not a JsonDecoder, or an element that is not an object, throws instead.
     */
    internal class PeltedorProductLayerItemSerializer : KSerializer<PeltedorProductLayerItem?> {

        override val descriptor: SerialDescriptor
            get() = PeltedorProductLayerItem.descriptor

        override fun deserialize(decoder: Decoder): PeltedorProductLayerItem? {
            // Fields are read from the raw JSON tree, so any other decoder fails at once with a
            // plain Exception.
            return (decoder as? JsonDecoder
                ?: throw Exception("PeltedorProductLayer Deserialize Exception: No JsonDecoder found")).run {
                // The whole element is read at once and converted to an object; if the conversion
                // gives null, decoding throws rather than returning null.
                val jsonObject: JsonObject = decodeJsonElement().toJsonObject()
                    ?: throw Exception("PeltedorProductLayer Deserialize Exception: No jsonObject found")

                // The products array is decoded through ProductListsHolder, and its products map
                // is kept only when non-empty. A missing key, an element that does not convert to
                // an array, or an empty map makes the whole layer null. This is the only return of
                // null in this method.
                val request =
                    jsonObject["products"]?.toJsonArray()?.let {
                        json.decodeFromJsonElement(ProductListsHolder.serializer, it)
                    }?.products?.takeIf { it.isNotEmpty() } ?: return null

                // A missing cta_t key defaults to CtaType.Sheet; a present value is decoded with
                // the CtaType serializer.
                val ctaType =
                    jsonObject["cta_t"]?.toJsonPrimitive()?.let {
                        json.decodeFromJsonElement(
                            CtaType,
                            it
                        )
                    } ?: CtaType.Sheet

                // Every text field below follows one rule. contentOrNull gives the string content
                // of any JSON primitive and null for JSON null, and null or an absent key falls
                // back to the English default.
                val bottomSheetPurchaseButtonText =
                    jsonObject["p_b_text"]?.toJsonPrimitive()?.contentOrNull
                        ?: "Add to Cart"

                // Colors are decoded with ArgbColor.serializer only when the key is present. The
                // fallback -0x1000000 is 0xFF000000 as a 32-bit ARGB int, which is opaque black.
                // The -0x1 used below is 0xFFFFFFFF, opaque white.
                val bottomSheetPurchaseButtonBgColor =
                    jsonObject["p_b_bg_color"]?.toJsonPrimitive()?.let {
                        json.decodeFromJsonElement(
                            ArgbColor.serializer,
                            it
                        )
                    }
                        ?: ArgbColor(-0x1000000)

                val bottomSheetPurchaseButtonTextColor =
                    jsonObject["p_b_text_color"]?.toJsonPrimitive()?.let {
                        json.decodeFromJsonElement(
                            ArgbColor.serializer,
                            it
                        )
                    }
                        ?: ArgbColor(-0x1)

                // booleanOrNull is null for JSON null or a non-boolean primitive, so such values
                // fall back to true just as an absent key does. Every visibility flag here
                // defaults to true except w_v.
                val isBottomSheetPurchaseButtonIconVisible =
                    jsonObject["p_b_icon_v"]?.toJsonPrimitive()?.booleanOrNull ?: true

                val bottomSheetPurchaseButtonIcon =
                    jsonObject["p_b_icon"]?.toJsonPrimitive()?.contentOrNull
                        ?: "bag"

                val isBottomSheetQuantityVisible =
                    jsonObject["p_q_v"]?.toJsonPrimitive()?.booleanOrNull ?: true

                val isBottomSheetDescriptionVisible =
                    jsonObject["p_d_v"]?.toJsonPrimitive()?.booleanOrNull ?: true

                val isBottomSheetSalesPriceVisible =
                    jsonObject["p_sp_v"]?.toJsonPrimitive()?.booleanOrNull ?: true

                val isBottomSheetPriceVisible =
                    jsonObject["p_p_v"]?.toJsonPrimitive()?.booleanOrNull ?: true

                // intOrNull is null for a non-integer or JSON null, which gives the default of 4.
                // The value is not range-checked, so zero or a negative count passes through
                // unchanged.
                val bottomSheetMaxVariantCount =
                    jsonObject["max_v"]?.toJsonPrimitive()?.intOrNull ?: 4

                val bottomSheetDescriptionTitle =
                    jsonObject["p_d_title"]?.toJsonPrimitive()?.contentOrNull
                        ?: "description"

                val successButtonCartText =
                    jsonObject["s_b_cart_text"]?.toJsonPrimitive()?.contentOrNull
                        ?: "Go to Cart"

                val successButtonBackText =
                    jsonObject["s_b_back_text"]?.toJsonPrimitive()?.contentOrNull
                        ?: "Continue with Stories"

                val successMessage =
                    jsonObject["s_message"]?.toJsonPrimitive()?.contentOrNull
                        ?: "Added to your Cart successfully"

                val isSuccessIconVisible =
                    jsonObject["s_icon_v"]?.toJsonPrimitive()?.booleanOrNull ?: true

                val successCartButtonBgColor =
                    jsonObject["s_b_cart_bg_color"]?.toJsonPrimitive()?.let {
                        json.decodeFromJsonElement(
                            ArgbColor.serializer,
                            it
                        )
                    }
                        ?: ArgbColor(-0x1000000)

                val successCartButtonTextColor =
                    jsonObject["s_b_cart_text_color"]?.toJsonPrimitive()?.let {
                        json.decodeFromJsonElement(
                            ArgbColor.serializer,
                            it
                        )
                    }
                        ?: ArgbColor(-0x1)

                val isSuccessCartButtonIconVisible =
                    jsonObject["s_b_cart_icon_v"]?.toJsonPrimitive()?.booleanOrNull ?: true

                val successCartButtonIcon =
                    jsonObject["s_b_cart_icon"]?.toJsonPrimitive()?.contentOrNull
                        ?: "bag"

                val successBackButtonTextColor =
                    jsonObject["s_b_back_text_color"]?.toJsonPrimitive()?.let {
                        json.decodeFromJsonElement(
                            ArgbColor.serializer,
                            it
                        )
                    }
                        ?: ArgbColor(-0x1000000)

                // ArgbColor(-1) is the same opaque white as the ArgbColor(-0x1) used elsewhere.
                val successBackButtonBgColor =
                    jsonObject["s_b_back_bg_color"]?.toJsonPrimitive()?.let {
                        json.decodeFromJsonElement(
                            ArgbColor.serializer,
                            it
                        )
                    }
                        ?: ArgbColor(-1)

                val checkoutButtonText =
                    jsonObject["checkout_b_text"]?.toJsonPrimitive()?.contentOrNull
                        ?: "Go to Checkout"

                val totalText =
                    jsonObject["t_text"]?.toJsonPrimitive()?.contentOrNull
                        ?: "Total"

                // Wishlist display is off by default, unlike the other flags. Its messages and
                // icon still always get non-null defaults.
                val isWishlistIconVisible = jsonObject["w_v"]?.toJsonPrimitive()?.booleanOrNull ?: false

                val wishlistAddedMessage = jsonObject["w_a_m"]?.toJsonPrimitive()?.contentOrNull ?: "Added to your wishlist successfully"

                val wishlistRemovedMessage = jsonObject["w_r_m"]?.toJsonPrimitive()?.contentOrNull ?: "Removed from your wishlist successfully"

                // "heart" has no branch of its own in getWishlistIconResources and gets the
                // default icon pair there.
                val wishlistIcon = jsonObject["w_i"]?.toJsonPrimitive()?.contentOrNull ?: "heart"

                // Arguments are passed by name, so wishlistRemovedMessage and wishlistAddedMessage
                // are not swapped even though their order here differs from the constructor's.
                return PeltedorProductLayerItem(
                    products = request,
                    ctaType = ctaType,
                    bottomSheetPurchaseButtonText = bottomSheetPurchaseButtonText,
                    bottomSheetPurchaseButtonBgColor = bottomSheetPurchaseButtonBgColor,
                    bottomSheetPurchaseButtonTextColor = bottomSheetPurchaseButtonTextColor,
                    isBottomSheetPurchaseButtonIconVisible = isBottomSheetPurchaseButtonIconVisible,
                    bottomSheetPurchaseButtonIcon = bottomSheetPurchaseButtonIcon,
                    isBottomSheetQuantityVisible = isBottomSheetQuantityVisible,
                    isBottomSheetDescriptionVisible = isBottomSheetDescriptionVisible,
                    isBottomSheetSalesPriceVisible = isBottomSheetSalesPriceVisible,
                    isBottomSheetPriceVisible = isBottomSheetPriceVisible,
                    bottomSheetMaxVariantCount = bottomSheetMaxVariantCount,
                    bottomSheetDescriptionTitle = bottomSheetDescriptionTitle,
                    successButtonCartText = successButtonCartText,
                    successButtonBackText = successButtonBackText,
                    successMessage = successMessage,
                    isSuccessIconVisible = isSuccessIconVisible,
                    successCartButtonBgColor = successCartButtonBgColor,
                    successCartButtonTextColor = successCartButtonTextColor,
                    isSuccessCartButtonIconVisible = isSuccessCartButtonIconVisible,
                    successCartButtonIcon = successCartButtonIcon,
                    successBackButtonTextColor = successBackButtonTextColor,
                    successBackButtonBgColor = successBackButtonBgColor,
                    checkoutButtonText = checkoutButtonText,
                    totalText = totalText,
                    isWishlistIconVisible = isWishlistIconVisible,
                    wishlistRemovedMessage = wishlistRemovedMessage,
                    wishlistAddedMessage = wishlistAddedMessage,
                    wishlistIcon = wishlistIcon
                )
            }
        }

        override fun serialize(encoder: Encoder, value: PeltedorProductLayerItem?) {
        }
    }
}
