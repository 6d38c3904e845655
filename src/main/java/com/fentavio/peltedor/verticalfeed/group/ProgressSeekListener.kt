/*
 * Connects a SeekBar to a story progress timer. Touching the bar pauses the timer, user drags seek
 * it, and releasing resumes it and seeks. At the end of the bar, releasing completes the item
 * instead of seeking. Progress maps to time as duration × progress / max, so with a duration of
 * 10000 and max 100, progress 25 gives 2500.
 */
package com.fentavio.peltedor.verticalfeed.group

import android.widget.SeekBar

internal class ProgressSeekListener(
    private val timer: StoryProgressTimer
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Changes not made by the user are ignored, so only drags reach onSeekCompleted.
        if (seekBar == null || !fromUser) {
            return
        }
        val duration = timer.peltedorItem?.duration
        // Without a duration, the target time falls back to 0.
        val time = if (duration != null) {
            (duration * (progress * 1.0f / seekBar.max)).toLong()
        } else {
            0L
        }
        timer.onSeekCompleted(time)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        if (seekBar == null) {
            return
        }
        timer.onPause()
        timer.paused = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (seekBar == null) {
            return
        }
        val item = timer.peltedorItem ?: return

        timer.onResume()
        timer.paused = false

        // Releasing at max finishes the item through reset and onTimeCompleted, and no seek is
        // made.
        if (seekBar.progress == seekBar.max) {
            timer.reset()
            timer.onTimeCompleted()
            return
        }

        val duration = item.duration
        val time = if (duration != null) {
            (duration * (seekBar.progress * 1.0f / seekBar.max)).toLong()
        } else {
            0L
        }
        timer.onSeek(time)
    }
}
