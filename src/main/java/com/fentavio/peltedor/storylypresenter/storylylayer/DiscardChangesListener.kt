package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.ShoppingContent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** A picture of products with a buy button that opens the shop with them. */
internal class DiscardChangesListener(
    context: Context,
    private val imageProvider: RequestQueue,
    peltedorGroupItem: PeltedorGroupItem?,
    localizer: Localizer
) : LayerImageView(context) {
    lateinit var onImageReady: () -> Unit
    lateinit var onLayerLoadFail: () -> Unit
    lateinit var onUserActionClicked: (StoryData, String?, List<STRProductItem>?) -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit
    lateinit var peltedorItem: GroupItemData

    override val reportsReadiness: Boolean = true

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as ShoppingContent
        addImage(imageProvider, content.imageUrl, { onImageReady() }, { onLayerLoadFail() })
        val button = addText(content.buttonText, Color.WHITE, Color.BLACK)
        button.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        button.setOnClickListener { onUserActionClicked(storyData, content.actionUrl, content.products) }
        onLayerLoad()
    }
}
