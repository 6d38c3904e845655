package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import animation.ControlContent
import com.android.volley.RequestQueue
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.StoryImageQuizComponent
import com.fentavio.peltedor.StoryPollComponent
import com.fentavio.peltedor.StoryQuizComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import peltedor.layer.callbacks.LayerImageView

/**
 * A poll or quiz: its question and one button an option. Choosing an option is reported as a
 * Selected reaction with the question's component; the options then stay disabled.
 */
internal class ControlLayer(
    context: Context,
    imageProvider: RequestQueue
) : LayerImageView(context) {
    lateinit var onUserInteractionStarted: () -> Unit
    lateinit var onUserInteractionEnded: () -> Unit
    lateinit var onUserReaction: (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?) -> Unit
    lateinit var onExtractBackgroundBitmap: () -> Bitmap?

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as ControlContent
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TextView(context).apply {
            text = content.question
            setTextColor(Color.WHITE)
        })
        val options = content.options.mapIndexed { index, option ->
            TextView(context).apply {
                text = option
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.WHITE)
            }.also { column.addView(it) }
        }
        options.forEachIndexed { index, button ->
            button.setOnClickListener {
                onUserInteractionStarted()
                options.forEach { it.isEnabled = false }
                button.setBackgroundColor(Color.LTGRAY)
                val component = when (content.kind) {
                    "quiz" -> StoryQuizComponent(content.questionId, index)
                    "image_quiz" -> StoryImageQuizComponent(content.questionId, index)
                    else -> StoryPollComponent(content.questionId, index)
                }
                onUserReaction(AnalyticsEvent.Selected, storyData, component, buildJsonObject { put("option", JsonPrimitive(index)) }, null)
                onUserInteractionEnded()
            }
        }
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        onLayerLoad()
    }
}
