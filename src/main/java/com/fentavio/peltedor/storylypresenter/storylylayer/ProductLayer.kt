package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Color
import animation.ProductLayerContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import interaction.InteractionEvent
import peltedor.layer.callbacks.LayerImageView

/** A tag naming a product over the picture; tapping it opens the product's page. */
internal class ProductLayer(
    context: Context,
    imageProvider: RequestQueue
) : LayerImageView(context) {
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit
    lateinit var onUserInteractionStarted: () -> Unit
    lateinit var onUserInteractionEnded: () -> Unit
    lateinit var onUserTapPoint: () -> Unit
    lateinit var onUserActionClicked: (StoryData, String?, List<STRProductItem>?) -> Unit
    lateinit var peltedorItem: GroupItemData

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as ProductLayerContent
        addText(content.title, Color.BLACK, Color.WHITE).setOnClickListener {
            onUserTapPoint()
            onUserActionClicked(storyData, content.actionUrl, null)
            onUserInteractionEnded()
        }
        onLayerLoad()
    }
}
