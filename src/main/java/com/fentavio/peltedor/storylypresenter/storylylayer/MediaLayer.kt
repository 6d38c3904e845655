package com.fentavio.peltedor.storylypresenter.storylylayer

import android.content.Context
import android.view.TextureView
import com.fentavio.peltedor.data.GroupItemData
import com.fentavio.peltedor.data.MediaContent
import com.fentavio.peltedor.data.PeltedorGroupItem
import com.fentavio.peltedor.data.StoryData
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import java.io.File
import peltedor.layer.callbacks.LayerImageView

/**
 * A video, played while the story plays; the story lasts as long as the video.
 */
internal class MediaLayer(
    context: Context,
    peltedorItem: GroupItemData,
    peltedorGroupItem: PeltedorGroupItem
) : LayerImageView(context) {
    lateinit var onLayerLoadFail: () -> Unit
    lateinit var onVideoReady: () -> Unit
    lateinit var onBufferStart: () -> Unit
    lateinit var onBufferEnd: () -> Unit
    lateinit var onSessionTimeUpdated: (Long) -> Unit

    /** A copy of the video on the device, when it was played from one. */
    var videoFile: File? = null

    private var player: ExoPlayer? = null
    private var ready = false

    override val reportsReadiness: Boolean = true

    override val duration: Int?
        get() = player?.duration?.takeIf { it > 0 }?.toInt()

    override fun update(storyData: StoryData) {
        super.update(storyData)
        val content = storyData.content as MediaContent
        val surface = TextureView(context)
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val exoPlayer = ExoPlayer.Builder(context).build()
        exoPlayer.setVideoTextureView(surface)
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> onBufferStart()
                    Player.STATE_READY -> if (ready) onBufferEnd() else {
                        ready = true
                        onVideoReady()
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                onLayerLoadFail()
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(content.videoUrl))
        exoPlayer.prepare()
        player = exoPlayer
        onLayerLoad()
    }

    override fun resumeAd() {
        player?.play()
    }

    override fun pauseAd() {
        player?.let {
            it.pause()
            onSessionTimeUpdated(it.currentPosition)
        }
    }

    override fun clearAd() {
        player?.release()
        player = null
        ready = false
    }
}
