/*
 * Supplies empty overrides for the androidx.media3 Player.Listener callbacks, so subclasses
 * override only the events they handle. Media3VideoPlayer's anonymous listener extends it and adds
 * onPlaybackStateChanged. That callback is not overridden here, so it keeps the interface's
 * default. Used as is, an instance ignores every event, including errors and track changes,
 * because each override here has an empty body.
 */
package app.player2

import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup

/**
 * Open base listener with empty implementations of the media3 player callbacks.
 */
internal open class Media3ListenerAdapter : Player.Listener {
    /**
     * Reports the device's volume and mute state. This differs from onVolumeChanged further down,
     * which reports the player's own volume.
     */
    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onRenderedFirstFrame() {}

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onMetadata(metadata: Metadata) {}

    override fun onIsPlayingChanged(isPlaying: Boolean) {}

    override fun onEvents(player: Player, events: Player.Events) {}

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {}

    override fun onTracksChanged(tracks: Tracks) {}

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {}

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {}

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {}

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {}

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {}

    /**
     * Both onCues forms, this list one and the CueGroup one below, are stubbed, so a subclass can
     * override whichever one it consumes.
     */
    override fun onCues(cues: List<Cue>) {}

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {}

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}

    /**
     * The parameter is nullable because this reports the error being cleared as well as set,
     * unlike onPlayerError below.
     */
    override fun onPlayerErrorChanged(error: PlaybackException?) {}

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {}

    override fun onAudioSessionIdChanged(audioSessionId: Int) {}

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {}

    /**
     * Errors are dropped unless a subclass overrides this. Media3VideoPlayer's listener does not,
     * so its owner gets only the buffering and ready callbacks.
     */
    override fun onPlayerError(error: PlaybackException) {}

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}

    override fun onCues(cueGroup: CueGroup) {}

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {}

    override fun onIsLoadingChanged(isLoading: Boolean) {}

    override fun onVolumeChanged(volume: Float) {}

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
}
