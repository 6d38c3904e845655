/*
 * Shows a story's playback progress on a seek bar and drives it from a ProgressTimer. Assigning a
 * non-null peltedorItem puts the lazily built bar into the container and resets all timing state.
 * start then sets up a timer for the remaining time, whose ticks move the bar and call
 * onTimeUpdated, and whose completion resets everything before calling onTimeCompleted. Set the
 * item before calling start, so that the bar's max is 1000.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import com.fentavio.peltedor.R
import com.fentavio.peltedor.data.PeltedorItem
import com.fentavio.peltedor.util.ProgressTimer
import com.fentavio.peltedor.verticalfeed.config.PeltedorVerticalFeedConfig
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class StoryProgressTimer(val container: ViewGroup, val config: PeltedorVerticalFeedConfig) {

    var timer: ProgressTimer? = null
    /**
     * Fallback length, also used when start gets a null duration.
     */
    var duration: Long = 7000
    /**
     * Offset that the playback started from; every tick adds it to the timer's value.
     */
    var elapsedTime: Long = 0
    var running = false
    var paused = false
    /**
     * The timer's callbacks call onTimeUpdated and onTimeCompleted, so these must be assigned
     * before start, or reading them throws.
     */
    lateinit var onTimeUpdated: (Long, Long) -> Unit
    lateinit var onTimeCompleted: () -> Unit
    lateinit var onSeek: (Long) -> Unit
    lateinit var onPause: () -> Unit
    lateinit var onResume: () -> Unit
    lateinit var onSeekCompleted: (Long) -> Unit


    val progressBar: AppCompatSeekBar by lazy {
        AppCompatSeekBar(container.context).apply {
            // The tinted layer list becomes the bar's progressDrawable; if the layer is missing,
            // the cast on the next line throws.
            val d = (ContextCompat.getDrawable(
                container.context,
                R.drawable.progress_bar_layers
            )) as LayerDrawable?
            val background: Drawable =
                d?.findDrawableByLayerId(android.R.id.background) as Drawable
            // SRC_IN recolours the background layer. A style colour wins; otherwise index 1 of
            // progressBarColor is used, while the progress layer below uses index 0.
            background.colorFilter =
                PorterDuffColorFilter(
                    config.peltedorStyle?.progressBackgroundColor
                        ?: config.story.progressBarColor[1],
                    PorterDuff.Mode.SRC_IN
                )
            val progress: Drawable = d?.findDrawableByLayerId(android.R.id.progress) as Drawable
            progress.colorFilter =
                PorterDuffColorFilter(
                    config.peltedorStyle?.progressColor
                        ?: config.story.progressBarColor[0],
                    PorterDuff.Mode.SRC_IN
                )
            progressDrawable = d
            thumb =
                ContextCompat.getDrawable(container.context, R.drawable.progress_bar_thumb)
            val paddingStart = container.resources.getDimensionPixelSize(R.dimen.progress_bar_padding_left)
            val paddingEnd = container.resources.getDimensionPixelSize(R.dimen.progress_bar_padding_right)
            val paddingTop = container.resources.getDimensionPixelSize(R.dimen.progress_bar_padding_top)
            val paddingBottom = container.resources.getDimensionPixelSize(R.dimen.progress_bar_padding_bottom)
            setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom)
            setOnSeekBarChangeListener(ProgressSeekListener(this@StoryProgressTimer))
        }
    }
    /**
     * The observer reacts to each assignment; null is ignored, so the current bar stays in place.
     */
    internal var peltedorItem: PeltedorItem? by PeltedorItemObserver(this)

    // Re-attaches the progress bar and resets the timer whenever a new item is set.
    private class PeltedorItemObserver(val storyProgressTimer: StoryProgressTimer) :
        ObservableProperty<PeltedorItem?>(
            null
        ) {
        override fun afterChange(property: KProperty<*>, oldValue: PeltedorItem?, newValue: PeltedorItem?) {
            if (newValue == null) return
            // Clearing first detaches the bar if it is already here, since adding a view that
            // still has a parent throws.
            storyProgressTimer.container.removeAllViews()
            storyProgressTimer.container.addView(
                storyProgressTimer.progressBar, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            storyProgressTimer.reset()
        }
    }


    fun start(duration: Long?, elapsedTime: Long) {
        running = true
        this.elapsedTime = elapsedTime
        this.duration = duration ?: 7000
        // Float division keeps fractions. For example, 3500 of 7000 with max 1000 gives 500.
        progressBar.progress = (elapsedTime / this.duration.toFloat() * progressBar.max).toInt()
        // The timer runs only for the time left. The tick interval uses integer division: 7000 /
        // 1000 gives 7.
        timer = ProgressTimer(
            container.context,
            this.duration - elapsedTime,
            (this.duration / progressBar.max)
        ).apply {
            // Resetting first means the listener sees a stopped timer and an empty bar.
            onComplete = {
                reset()
                onTimeCompleted()
            }

            onProgress = {
                if (!paused) {
                    progressBar.progress =
                        (((it + this@StoryProgressTimer.elapsedTime * 1f) / this@StoryProgressTimer.duration) * progressBar.max).toInt()
                    onTimeUpdated(it + this@StoryProgressTimer.elapsedTime, this@StoryProgressTimer.duration)
                }
            }
        }.start()
    }

    fun reset() {
        // Clearing the callbacks stops the old timer from calling back into this object.
        timer?.stop()
        timer?.onComplete = null
        timer?.onProgress = null
        timer = null
        progressBar.progress = 0
        // Restores the scale that start assumes when it computes progress.
        progressBar.max = 1000
        elapsedTime = 0
        running = false
    }

}
