package com.fentavio.peltedor.data

import animation.LayerContent
import com.fentavio.peltedor.data.managers.product.STRProductItem

/** "video": a video played for its length. */
internal class MediaContent(val videoUrl: String, val thumbnailUrl: String?) : LayerContent()

/** "shopping": a picture of products with a buy button opening actionUrl. */
internal class ShoppingContent(val imageUrl: String, val buttonText: String, val actionUrl: String?, val products: List<STRProductItem>) : LayerContent()

/** "widget": a text card. */
internal class WidgetContent(val text: String) : LayerContent()

/** "swipe_up": swiping up on the story opens actionUrl. */
internal class SwipeUpContent(val text: String, @JvmField val actionUrl: String) : LayerContent()
