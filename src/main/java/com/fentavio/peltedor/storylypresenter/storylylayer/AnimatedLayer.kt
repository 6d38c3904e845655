package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import animation.AnimatedContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent
import peltedor.layer.callbacks.LayerImageView

/** A picture that fades in each time the story starts. */
internal class AnimatedLayer(
    context: Context,
    private val imageProvider: RequestQueue
) : LayerImageView(context) {
    lateinit var onLayerLoadFail: () -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit
    private var fadeDuration = 0L

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as AnimatedContent
        fadeDuration = content.durationMs
        alpha = 0f
        addImage(imageProvider, content.imageUrl, { onLayerLoad() }, { onLayerLoadFail() })
    }

    override fun resumeAdLayer() {
        animate().alpha(1f).setDuration(fadeDuration).start()
    }

    override fun pauseAd() {
        animate().cancel()
    }
}
