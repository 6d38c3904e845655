/*
 * Drives per-item progress reporting. selectItem asks handlerProvider for a handler: if the
 * handler binds the player, a PlayerProgressTracker reports progress; otherwise a ProgressTimer is
 * built from the stored duration. Each path cancels both drivers first, so at most one runs.
 * pause, resume and release forward to the player, the timer and the current handler, and
 * findNextItem picks the following item with wrap-around.
 */
package app.player

import android.content.Context
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.exoplayer2.common.j_2
import com.fentavio.peltedor.exoplayer2.core.k_2
import com.fentavio.peltedor.storylylist.PlayerProgressCallback
import com.fentavio.peltedor.storylylist.PlayerProgressTracker
import com.fentavio.peltedor.storylylist.TimerProgressCallback
import com.fentavio.peltedor.util.ProgressTimer
import c6.d_2
import util.ListUtils

class PlaybackController(
    @JvmField val context: Context
) {

    @JvmField var player: k_2? = null
    @JvmField var timer: ProgressTimer? = null
    @JvmField var delayedTask: PlayerProgressTracker? = null

    @JvmField var duration: Long? = null
    @JvmField var currentItem: PeltedorGroupItem? = null

    @JvmField var onItemSelected: ((PeltedorGroupItem?) -> Unit)? = null
    @JvmField var onPlayerEvent: ((PeltedorGroupItem?, d_2) -> Unit)? = null
    @JvmField var handlerProvider: ((PeltedorGroupItem?) -> StoryGroupItemBindable?)? = null

    @JvmField var skipUnplayable: Boolean = true

    fun initPlayer() {
        player = k_2.b_2(context).e()

        player?.b(object : j_2.d_2 {
            override fun C(playbackState: d_2) {
                super.C(playbackState)
                onPlayerEvent?.invoke(currentItem, playbackState)
            }
        })
    }

    fun selectItem(item: PeltedorGroupItem?, availableItems: List<PeltedorGroupItem>) {
        if (availableItems.isEmpty()) return

        // Counts as playing when the timer is neither paused nor finished, or when the player
        // reports playing.
        val isPlaying =
            timer?.let { !it.isPaused && !it.isFinished } == true || player?.isPlaying == true

        // Keep playing the current item while it is still in the list
        if (isPlaying && availableItems.any { it.id == currentItem?.id }) {
            return
        }
        val handler = handlerProvider?.invoke(item)
        // currentItem comes from the handler, not from the argument, so a null handler clears it.
        currentItem = handler?.peltedorGroupItem

        // Null when there is no handler or player binding fails, and either case takes the timer
        // branch below.
        var isBound: Boolean? = handler?.bindPlayer(player)

        player?.takeIf { isBound == true }?.let { player ->
            val currentDuration = duration
            // Drops any earlier tracker and timer first so only one driver reports progress.
            cancelDelayedTask()
            cancelTimer()
            delayedTask = PlayerProgressTracker(player).apply {
                callback = PlayerProgressCallback(currentDuration, this@PlaybackController)
                isCancelled = false
                // Clears the cancelled flag left by an earlier cancel, then posts the first run
                // after 200 ms.
                handler().postDelayed(runnable(), 200L)
            }
        } ?: run {
            // If duration is null, both drivers end up cancelled and none is started.
            val currentDuration = duration
            cancelTimer()
            cancelDelayedTask()
            currentDuration?.let {
                timer = ProgressTimer(context, it, 200L).apply {
                    listener = TimerProgressCallback(this@PlaybackController)
                    start()
                }
            }
        }
    }

    fun stopIfCurrent(item: PeltedorGroupItem?) {
        if (item?.id == currentItem?.id) {
            cancelTimer()
            cancelDelayedTask()
        }
    }

    fun pause() {
        player?.pause()
        timer?.pause()

        // The handler is paused only when a timer exists and reports paused; with no timer the
        // handler is left alone.
        timer?.isPaused?.takeIf { it }?.let {
            handlerProvider?.invoke(currentItem)?.pause()
        }
    }

    fun resume() {
        player?.play()
        timer?.resume()

        timer?.takeIf { !it.isPaused && !it.isFinished }?.let {
            handlerProvider?.invoke(currentItem)?.resume()
        }
    }

    fun release() {
        if (player?.isPlaying == true) {
            player?.stop()
        }

        // Callbacks are dropped before the handler is released, so later player events are not
        // forwarded.
        player?.release()
        player = null

        onItemSelected = null
        onPlayerEvent = null

        handlerProvider?.invoke(currentItem)?.release()

        cancelDelayedTask()
        cancelTimer()
    }

    fun cancelTimer() {
        timer?.cancel()
        timer = null
    }

    fun cancelDelayedTask() {
        delayedTask?.let {
            // Sets the flag as well as removing the queued runnable, so the tracker is marked
            // cancelled either way.
            it.isCancelled = true
            it.handler().removeCallbacks(it.runnable())
        }
        delayedTask = null
    }

    // Returns the item after the current one, wrapping around to the first item
    fun findNextItem(availableItems: List<PeltedorGroupItem>?): PeltedorGroupItem? {
        // With skipUnplayable, items whose media is null are never returned.
        val filteredItems =
            if (skipUnplayable) availableItems?.filter { it.media != null } else availableItems
        val firstItem = filteredItems?.firstOrNull()

        // For items A, B, C with A current, this returns B; with only A present, it returns A
        // again.
        if (firstItem?.id == currentItem?.id) return filteredItems?.getOrNull(1) ?: firstItem

        // indexOfFirst gives -1 when currentItem is absent, so the lookup below asks for index 0,
        // the first item.
        val currentIndex = filteredItems?.indexOfFirst { it.id == currentItem?.id } ?: 0

        val nextItem = filteredItems?.let { ListUtils.getOrNull(it, currentIndex.inc()) }
        // For A, B, C with C current, index 3 yields null, so the result wraps to A.
        return if (nextItem != null) nextItem else filteredItems?.firstOrNull()
    }

    companion object {
        @JvmStatic
        fun stopAndNotify(playbackController: PlaybackController) {
            playbackController.player?.stop()
            playbackController.cancelDelayedTask()
            playbackController.cancelTimer()
            playbackController.onItemSelected?.invoke(playbackController.currentItem)
        }
    }
}
