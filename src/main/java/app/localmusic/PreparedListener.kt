/*
 * Forwards a prepared MediaPlayer, together with startPosition, uri and positionMs, to an
 * AppInitializer posted through MusicPlayer.post.
 */
package app.localmusic

import android.media.MediaPlayer
import android.net.Uri

class PreparedListener(
    private val player: MusicPlayer,
    private val startPosition: Int,
    private val uri: Uri,
    private val positionMs: Long,
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        player.post(AppInitializer(player, startPosition, mediaPlayer, uri, positionMs))
    }
}
