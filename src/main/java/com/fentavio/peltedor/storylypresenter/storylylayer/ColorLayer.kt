package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import animation.ColorContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** A plain colour. */
internal class ColorLayer(
    context: Context,
    imageProvider: RequestQueue,
    localizer: Localizer
) : LayerImageView(context) {
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Boolean) -> Unit)?) -> Unit

    override fun update(storyData: StoryData) {
        super.update(storyData)
        setBackgroundColor((storyData.content as ColorContent).color)
        onLayerLoad()
    }
}
