package com.fentavio.peltedor.storylypresenter

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import com.fentavio.peltedor.config.PeltedorConfig
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.storylypresenter.storylylayer.PeltedorLayerContainerRecyclerView
import il.co.eltevik.lupagroupa.R
import localization.Localizer

/**
 * The story player: a full-screen dialog that plays the stories of the given groups one after
 * the other, each in a page of the layer container. A story plays for the length its layers give
 * (7 s by default); a tap on the third where a story starts (its left, its right in a
 * right-to-left layout) goes back, elsewhere forward. Stories whose
 * conditions are not met are skipped.
 */
internal class StoryGroupDialog(
    context: Context,
    private val config: PeltedorConfig,
    private val groups: List<PeltedorGroupItem>,
    private var groupIndex: Int,
    private var storyIndex: Int,
    private val listener: Listener
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    interface Listener {
        fun isStoryActive(story: GroupItemData): Boolean

        fun onStoryShown(group: PeltedorGroupItem, story: GroupItemData)

        fun onActionClicked(group: PeltedorGroupItem, story: GroupItemData, actionUrl: String?)

        fun onComponentAnswered(group: PeltedorGroupItem, story: GroupItemData, component: StoryComponent)

        fun onClosed()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val container = PeltedorLayerContainerRecyclerView(context, config, AnalyticsTracker(), Localizer(context))
    private val advance = Runnable { move(1) }
    private var remaining: Long? = null
    private var startedAt = 0L
    private var running = false
    private lateinit var title: TextView

    private val group: PeltedorGroupItem
        get() = groups[groupIndex]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.peltedor_story_dialog)
        val root = findViewById<FrameLayout>(R.id.peltedor_story_root)!!
        root.addView(container, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        title = findViewById(R.id.peltedor_story_title)!!
        config.story.titleTypeface?.let { title.typeface = it }
        findViewById<android.view.View>(R.id.peltedor_story_close)!!.setOnClickListener { dismiss() }
        setOnDismissListener {
            handler.removeCallbacks(advance)
            listener.onClosed()
        }
        wire()
        showGroup()
    }

    private fun wire() {
        container.onUserActionClicked = { _, actionUrl, _ -> listener.onActionClicked(group, currentStory(), actionUrl) }
        container.onUserReaction = { _, _, component, _, _ ->
            component?.let { listener.onComponentAnswered(group, currentStory(), it) }
        }
        container.onUserInteractionStarted = { pauseTimer() }
        container.onUserInteractionEnded = { resumeTimer() }
        container.onMetadataPartsReady = { }
        container.onAllLayersLoaded = { }
        container.onLayerLoadBegin = { handler.removeCallbacks(advance) }
        container.onAllLayersAdded = { duration -> handler.post { onStoryReady(duration) } }
        container.onLayerLoadFail = { handler.post { move(1) } }
        container.onBufferStart = { pauseTimer() }
        container.onBufferEnd = { resumeTimer() }
        container.onNextClick = { forward -> move(if (forward) 1 else -1) }
        container.onSessionTimeUpdated = { }
        container.onCompleted = { move(1) }
        container.onUserTouchEvent = { event ->
            // The story's start side goes back: its left, its right in a right-to-left layout.
            val fromStart = if (container.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL) container.width - event.x else event.x
            if (event.action == MotionEvent.ACTION_UP) move(if (fromStart < container.width / 3f) -1 else 1)
        }
    }

    private fun currentStory(): GroupItemData = group.stories[storyIndex]

    private fun showGroup() {
        title.text = group.title
        container.setupGroupItem(group)
        showStory()
    }

    private fun showStory() {
        handler.removeCallbacks(advance)
        remaining = null
        container.peltedorCurrentIndex = storyIndex
    }

    private fun onStoryReady(duration: Int?) {
        container.getLayerAt(storyIndex)?.layerRegistry?.withLayerList { layers -> layers.forEach { it.resume() } }
        listener.onStoryShown(group, currentStory())
        remaining = (duration ?: 7000).toLong()
        resumeTimer()
    }

    private fun pauseTimer() {
        val left = remaining ?: return
        if (!running) return
        running = false
        handler.removeCallbacks(advance)
        remaining = (left - (SystemClock.uptimeMillis() - startedAt)).coerceAtLeast(0)
    }

    private fun resumeTimer() {
        val left = remaining ?: return
        startedAt = SystemClock.uptimeMillis()
        running = true
        handler.removeCallbacks(advance)
        handler.postDelayed(advance, left)
    }

    /** Moves by one story (step 1 or -1) to the next one that may be shown; past the last, closes. */
    private fun move(step: Int) {
        var g = groupIndex
        var s = storyIndex
        while (true) {
            s += step
            if (s !in groups[g].stories.indices) {
                g += step
                if (g !in groups.indices) {
                    if (step > 0) dismiss()
                    return
                }
                s = if (step > 0) 0 else groups[g].stories.lastIndex
            }
            if (listener.isStoryActive(groups[g].stories[s])) break
        }
        val groupChanged = g != groupIndex
        groupIndex = g
        storyIndex = s
        if (groupChanged) showGroup() else showStory()
    }
}
