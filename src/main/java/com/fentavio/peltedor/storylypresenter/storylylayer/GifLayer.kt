package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import animation.GifContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import interaction.InteractionEvent
import peltedor.layer.callbacks.LayerImageView

/** An animated picture, shown by its first frame; tapping it opens its action url. */
internal class GifLayer(
    context: Context,
    private val imageProvider: RequestQueue
) : LayerImageView(context) {
    lateinit var onUserActionClicked: (StoryData, String?, List<STRProductItem>?) -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData, StoryComponent, InteractionEvent, (Any?) -> Unit) -> Unit

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as GifContent
        // The layer counts as loaded once its frame is shown, or once it failed to come.
        addImage(imageProvider, content.imageUrl, { onLayerLoad() }, { onLayerLoad() })
        content.actionUrl?.let { url -> setOnClickListener { onUserActionClicked(storyData, url, null) } }
    }
}
