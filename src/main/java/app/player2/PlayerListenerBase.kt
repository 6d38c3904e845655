package app.player2

import com.google.android.exoplayer2.Player

/**
 * Open base listener for ExoPlayer, relying on the default callbacks of [Player.Listener].
 */
open class PlayerListenerBase : Player.Listener
