package app.launcher.ui

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

/**
 * Listens to one started player. Events from a start whose generation is no longer the wall
 * player's prepareGeneration are ignored.
 */
class VideoPlayerListener(
    private val generation: Int,
    private val wallPlayer: VideoWallPlayer,
    private val path: String,
    private val exoPlayer: ExoPlayer,
) : Player.Listener {

    private fun isCurrent(): Boolean =
        generation == wallPlayer.prepareGeneration && wallPlayer.player === exoPlayer

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (!isCurrent()) return
        if (playbackState == Player.STATE_READY && wallPlayer.startPositionMs > 0L) {
            // The requested start position is applied once, on the first READY.
            val position = wallPlayer.startPositionMs
            wallPlayer.startPositionMs = 0L
            runCatching { exoPlayer.seekTo(position) }
        }
        wallPlayer.checkReadyAndStart()
    }

    override fun onRenderedFirstFrame() {
        if (!isCurrent()) return
        wallPlayer.firstFrame = true
        wallPlayer.checkReadyAndStart()
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        if (!isCurrent()) return
        wallPlayer.applyVideoTransform()
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!isCurrent()) return
        Log.w("DeskVideoWall", "player error path=$path", error)
        wallPlayer.failPending("player-error")
    }
}
