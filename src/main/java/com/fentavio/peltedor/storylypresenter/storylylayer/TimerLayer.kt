package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import animation.TimerContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import il.co.eltevik.lupagroupa.R
import interaction.InteractionEvent
import localization.Localizer
import peltedor.layer.callbacks.LayerImageView

/** The time left until the timer's end, under its title, counted down while the story plays. */
internal class TimerLayer(
    context: Context,
    imageProvider: RequestQueue,
    private val localizer: Localizer
) : LayerImageView(context) {
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit
    private lateinit var label: TextView
    private var endTime = 0L
    private var title = ""
    private val tick = object : Runnable {
        override fun run() {
            show()
            postDelayed(this, 1000)
        }
    }

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as TimerContent
        endTime = content.endTime
        title = content.title
        label = addText("", Color.WHITE, Color.TRANSPARENT)
        show()
        onLayerLoad()
    }

    private fun show() {
        val left = ((endTime - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
        label.text = localizer.text(R.string.peltedor_timer, title, left / 3600, left / 60 % 60, left % 60)
    }

    override fun resumeAd() {
        removeCallbacks(tick)
        post(tick)
    }

    override fun pauseAd() {
        removeCallbacks(tick)
    }

    override fun clearAd() {
        removeCallbacks(tick)
    }
}
