package animation

import com.fentavio.peltedor.ad.PeltedorAdView
import com.fentavio.peltedor.data.managers.product.STRProductItem

/**
 * What a story layer shows; StoryData.content holds one of these, chosen by the layer's "type".
 */
internal abstract class LayerContent

/** "button": a button that opens actionUrl. */
internal class ActionContent(val text: String, @JvmField val actionUrl: String?, val textColor: Int, val backgroundColor: Int) : LayerContent()

/** "image": a picture, opening actionUrl when tapped if it has one. */
internal class ImageContent(val imageUrl: String, @JvmField val actionUrl: String?) : LayerContent()

/** "gif": an animated picture; its first frame is shown. */
internal class GifContent(val imageUrl: String, val actionUrl: String?) : LayerContent()

/** "animated": a picture that fades in when the story starts. */
internal class AnimatedContent(val imageUrl: String, val durationMs: Long) : LayerContent()

/** "color": a plain colour. */
internal class ColorContent(val color: Int) : LayerContent()

/**
 * "poll", "quiz" or "image_quiz": a question with options; the answer is kept under questionId.
 */
internal class ControlContent(val questionId: String, val kind: String, val question: String, val options: List<String>) : LayerContent()

/** "timer": the time left until endTime (ms since the epoch), under a title. */
internal class TimerContent(val title: String, val endTime: Long) : LayerContent()

/** "product": one product of the group, by id. */
internal class ProductContent(val productId: String) : LayerContent()

/** "product_tag": a tag over the picture naming a product, opening its page when tapped. */
internal class ProductLayerContent(val title: String, val actionUrl: String?) : LayerContent()

/** "product_list": a row of products. */
internal class ProductListContent(val products: List<STRProductItem>) : LayerContent()

/** "story_link": a card that opens another story group. */
internal class StoryContent(val title: String, val storyGroupId: String) : LayerContent()

/** "tag": a short label. */
internal class TagContent(val text: String) : LayerContent()

/** "target": a picture shown once it has arrived. */
internal class TargetContent(val imageUrl: String) : LayerContent()

/** "ad": an ad from the host app's ad network; adView is null until the host provides one. */
internal class AdLayerItem(val adView: PeltedorAdView?) : LayerContent()

/** "link_card": a card with a title that opens actionUrl. */
internal class LinkCardContent(val title: String, @JvmField val actionUrl: String?) : LayerContent()

/** "text_link": a text that opens actionUrl. */
internal class TextLinkContent(val text: String, @JvmField val actionUrl: String?) : LayerContent()
