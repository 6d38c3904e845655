/*
 * Provides the same VideoPlayer lifecycle as the exoplayer2 version, built on androidx.media3 with
 * a PlayerView and a Media3ListenerAdapter listener. Calls must run in order: initialize creates a
 * muted player, attachView creates the view and binds that player, and load sets and prepares an
 * HLS source. The two nullable fields hold all state. pause releases the player and clears both
 * fields, after which initialize and attachView build fresh ones, since their guards pass again.
 */
package app.player2

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.player.VideoPlayer

internal class Media3VideoPlayer : VideoPlayer {

    private var playerView: PlayerView? = null
    private var player: ExoPlayer? = null

    /**
     * Throws if no view has been attached, or if pause has cleared it.
     */
    override val view: View
        get() = playerView!!

    override fun initialize(
        context: Context,
        buffering: () -> Unit,
        playerReady: () -> Unit
    ) {
        // Later calls are ignored, so callbacks passed to them never take effect while a player
        // exists.
        if (player != null) return

        // Prepare the player instance
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(context, videoTrackSelectionFactory)
        val exoPlayer = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build()
        exoPlayer.volume = 0f
        // Only playback-state changes are handled; every other event falls through to the
        // adapter's empty bodies.
        exoPlayer.addListener(object : Media3ListenerAdapter() {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        buffering.invoke()
                    }
                    Player.STATE_READY -> {
                        playerReady.invoke()
                    }
                    // Once pause nulls the field this branch does nothing. Otherwise playback
                    // returns to zero, paused, with the controller visible.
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
        playerView = PlayerView(context).let { view ->
            view.setBackgroundColor(Color.TRANSPARENT)
            // Chosen once at creation: landscape stretches the video to fill the view, and
            // portrait fits it inside while keeping its proportions.
            view.resizeMode = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                AspectRatioFrameLayout.RESIZE_MODE_FILL
            } else {
                AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            view.useArtwork = true
            view.setDefaultArtwork(artworkAsset())
            view.useController = true
            // With auto-show off, the controller appears only through the showController calls
            // here or a user touch.
            view.controllerAutoShow = false
            // A null player at this point leaves the view unbound for good, since nothing later
            // assigns it.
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
            // The built-in spinner is suppressed; buffering reaches the caller only through the
            // initialize callback.
            setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
        }

        // Without an initialized player, load only focuses the view and returns.
        player?.let { exoPlayer ->
            val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
            val userAgent = Util.getUserAgent(context, context.packageName)

            val mediaItem = MediaItem.fromUri(uriString)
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
                // Audio beats video when both flags are set: the controls show, nothing autoplays,
                // and the volume is forced to full.
                isMediaAudio -> {
                    playerView?.showController()
                    exoPlayer.playWhenReady = false
                    exoPlayer.volume = 1f
                }

                isMediaVideo -> {
                    // Autoplay the videos
                    exoPlayer.playWhenReady = true
                    // Keeps the player's current level, for example 0 on a fresh player, so a
                    // video autoplays muted.
                    exoPlayer.volume = volume
                }
            }
        }
    }

    /**
     * Stops and releases rather than merely pausing. The cleared fields turn later calls into
     * no-ops, and reading view then throws.
     */
    override fun pause() {
        player?.stop()
        player?.release()
        player = null
        playerView = null
    }

    override fun toggleMute() {
        // Returns when there is no player. A volume of 0.7 toggles to 0 and back to 1.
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
