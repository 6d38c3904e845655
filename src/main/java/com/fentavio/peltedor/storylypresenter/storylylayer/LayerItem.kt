package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Color
import animation.ProductContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** One product of the story, by its title as the story's product lists hold it. */
internal class LayerItem(
    context: Context,
    private val peltedorItem: GroupItemData,
    groupId: String,
    imageProvider: RequestQueue,
    localizer: Localizer
) : LayerImageView(context) {
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val productId = (storyData.content as ProductContent).productId
        val product = peltedorItem.productLayers?.layers.orEmpty()
            .flatMap { it.wishlist?.getNonEmptyProductLists().orEmpty().flatten() }
            .firstOrNull { it.productId == productId }
        addText(product?.title ?: productId, Color.BLACK, Color.WHITE)
        onLayerLoad()
    }
}
