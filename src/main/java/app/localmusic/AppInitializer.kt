package app.localmusic

import android.media.MediaPlayer
import android.net.Uri

/**
 * Finishes a MediaPlayer prepare on the player thread: only the player still current for [uri]
 * goes on. It seeks to [positionMs] (or [startPosition] when no offset came with it) and starts
 * when playback was asked for.
 */
class AppInitializer(
    private val player: MusicPlayer,
    private val startPosition: Int,
    private val mediaPlayer: MediaPlayer,
    private val uri: Uri,
    private val positionMs: Long,
) : Runnable {
    override fun run() {
        if (player.released || player.player !== mediaPlayer || player.sourceUri != uri) return
        player.prepared = true
        val target = if (positionMs > 0L) positionMs else startPosition.toLong()
        if (target > 0L) runCatching { mediaPlayer.seekTo(target.toInt()) }
        if (player.playWhenReady) player.play()
        player.callback.onReady()
        player.callback.onPlaybackStateChanged(player.isPlaying)
    }
}
