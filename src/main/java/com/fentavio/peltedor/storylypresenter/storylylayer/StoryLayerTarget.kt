package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import animation.TargetContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** A picture kept hidden until it has arrived. */
internal class StoryLayerTarget(
    context: Context,
    private val imageProvider: RequestQueue,
    localizer: Localizer
) : LayerImageView(context) {
    lateinit var onImageReady: () -> Unit
    lateinit var onLayerLoadFail: () -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit

    override val reportsReadiness: Boolean = true

    override fun update(storyData: StoryData) {
        super.update(storyData)
        addImage(imageProvider, (storyData.content as TargetContent).imageUrl, { onImageReady() }, { onLayerLoadFail() })
        onLayerLoad()
    }
}
