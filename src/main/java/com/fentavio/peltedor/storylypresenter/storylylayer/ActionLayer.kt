package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import animation.ActionContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import com.fentavio.peltedor.data.managers.product.STRProductItem
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** A button that opens its action url. */
internal class ActionLayer(
    context: Context,
    imageProvider: RequestQueue,
    localizer: Localizer
) : LayerImageView(context) {
    lateinit var onUserActionClicked: (StoryData, String?, List<STRProductItem>?) -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as ActionContent
        addText(content.text, content.textColor, content.backgroundColor)
        setOnClickListener { onUserActionClicked(storyData, content.actionUrl, null) }
        onLayerLoad()
    }
}
