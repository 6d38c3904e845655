package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Color
import animation.StoryContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** A card naming another story group. */
internal class StoryLayerItem(
    context: Context,
    imageProvider: RequestQueue,
    localizer: Localizer
) : LayerImageView(context) {
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Boolean) -> Unit)?) -> Unit
    lateinit var onUserInteractionStarted: () -> Unit
    lateinit var onUserInteractionEnded: () -> Unit

    override fun update(storyData: StoryData) {
        super.update(storyData)
        addText((storyData.content as StoryContent).title, Color.BLACK, Color.WHITE)
        onLayerLoad()
    }
}
