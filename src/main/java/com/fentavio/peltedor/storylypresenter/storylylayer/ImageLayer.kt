package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import animation.ImageContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import interaction.InteractionEvent
import peltedor.layer.callbacks.LayerImageView

/** A picture, opening its action url when tapped if it has one. */
internal class ImageLayer(
    context: Context,
    private val imageProvider: RequestQueue
) : LayerImageView(context) {
    lateinit var onLayerLoadFail: () -> Unit
    lateinit var onImageReady: () -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit
    lateinit var onUserActionClicked: (StoryData, String, List<STRProductItem>) -> Unit

    override val reportsReadiness: Boolean = true

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as ImageContent
        addImage(imageProvider, content.imageUrl, { onImageReady() }, { onLayerLoadFail() })
        content.actionUrl?.let { url -> setOnClickListener { onUserActionClicked(storyData, url, emptyList()) } }
        onLayerLoad()
    }
}
