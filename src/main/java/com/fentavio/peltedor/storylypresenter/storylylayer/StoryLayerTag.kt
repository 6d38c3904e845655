package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Color
import animation.TagContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** A short label. */
internal class StoryLayerTag(
    context: Context,
    imageProvider: RequestQueue,
    localizer: Localizer
) : LayerImageView(context) {
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit

    override fun update(storyData: StoryData) {
        super.update(storyData)
        addText((storyData.content as TagContent).text, Color.WHITE, Color.BLACK)
        onLayerLoad()
    }
}
