/*
 * Implements VideoPlayer with the com.google.android.exoplayer2 library, streaming HLS media into
 * a StyledPlayerView. Call initialize before attachView so the view binds the new player, then
 * call load to set a source. initialize and attachView each build their object only while its
 * field is null. The player and view fields are shared mutable state: load, toggleMute, volume and
 * setPlayWhenReady do nothing or return a fallback when the player is null. pause stops, releases
 * and clears both fields, so playing again needs initialize and attachView again, and reading view
 * before attachView or after pause throws.
 */
package app.player2

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import app.player.VideoPlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.Util

internal class ExoVideoPlayer : VideoPlayer {

    private var playerView: StyledPlayerView? = null
    private var player: ExoPlayer? = null

    /**
     * The non-null assertion throws NullPointerException if attachView has not run since
     * construction or since the last pause.
     */
    override val view: View
        get() = playerView!!

    override fun initialize(
        context: Context,
        buffering: () -> Unit,
        playerReady: () -> Unit
    ) {
        // A repeat call returns early, so the buffering and playerReady callbacks from the first
        // call stay in effect until pause clears the player.
        if (player != null) return

        // Prepare the player instance
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(context, videoTrackSelectionFactory)
        val exoPlayer = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build()
        // The player starts muted, and load's video branch keeps this level, so a first video
        // autoplays silently until toggleMute is called.
        exoPlayer.volume = 0f
        exoPlayer.addListener(object : PlayerListenerBase() {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        buffering.invoke()
                    }
                    Player.STATE_READY -> {
                        playerReady.invoke()
                    }
                    // Skipped once pause has cleared the field. Otherwise the clip rewinds to
                    // position zero, stays paused and shows the controls so the user can replay
                    // it.
                    Player.STATE_ENDED -> if (player != null) {
                        exoPlayer.seekTo(0)
                        exoPlayer.playWhenReady = false
                        playerView?.showController()
                    }
                }
            }
        })
        player = exoPlayer
    }

    override fun attachView(context: Context, artworkAsset: () -> Drawable) {
        if (playerView != null) return
        playerView = StyledPlayerView(context).let { view ->
            view.setBackgroundColor(Color.TRANSPARENT)
            // Orientation is read only when the view is created, so a later rotation keeps this
            // mode. FILL ignores the video's aspect ratio; FIT preserves it.
            view.resizeMode = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            view.useArtwork = true
            view.setDefaultArtwork(artworkAsset())
            view.useController = true
            view.controllerAutoShow = false
            // Binds whichever player exists right now. If initialize has not run yet, the view
            // stays without a player, because initialize never sets it.
            view.player = player
            view
        }
    }

    override fun load(
        context: Context,
        uriString: String,
        isMediaAudio: Boolean,
        isMediaVideo: Boolean
    ) {
        playerView?.apply {
            requestFocus()
            setShowBuffering(StyledPlayerView.SHOW_BUFFERING_NEVER)
        }

        player?.let { exoPlayer ->
            val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
            val userAgent = Util.getUserAgent(context, context.packageName)

            val mediaItem = MediaItem.fromUri(uriString)
            // The URI is always wrapped as an HLS source, whatever its form. A fresh bandwidth
            // meter per load observes the HTTP transfers, which send the package-based user agent.
            exoPlayer.setMediaSource(
                HlsMediaSource.Factory(
                    DefaultDataSource.Factory(
                        context,
                        DefaultHttpDataSource.Factory()
                            .setUserAgent(userAgent)
                            .setTransferListener(bandwidthMeter)
                    )
                ).createMediaSource(mediaItem)
            )
            exoPlayer.prepare()

            // If the media item is audio, disable automatic playing and show the controller.
            when {
                // Audio is tested first, so it wins when both flags are true. With neither flag
                // set, the media is prepared but playWhenReady and volume stay unchanged.
                isMediaAudio -> {
                    playerView?.showController()
                    exoPlayer.playWhenReady = false
                    exoPlayer.volume = 1f
                }

                isMediaVideo -> {
                    // Autoplay the videos
                    exoPlayer.playWhenReady = true
                    // Reads this class's own getter, which is the player's current volume: 0 right
                    // after initialize, or 1 after an earlier audio load on the same player.
                    exoPlayer.volume = volume
                }
            }
        }
    }

    override fun pause() {
        player?.stop()
        player?.release()
        player = null
        playerView = null
    }

    /**
     * Any positive level becomes 0 and 0 becomes 1, so 0.4 goes to 0 and then to 1, not back to
     * 0.4; a missing player returns early.
     */
    override fun toggleMute() {
        val currentVolume = player?.volume ?: return
        when {
            currentVolume > 0f -> player?.volume = 0f
            currentVolume == 0f -> player?.volume = 1f
        }
    }

    override val volume: Float
        get() = player?.volume ?: 0f

    override fun setPlayWhenReady(play: Boolean) {
        player?.playWhenReady = play
    }
}
