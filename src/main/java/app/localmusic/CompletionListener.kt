/*
 * Turns each MediaPlayer completion into a DispatchLambda, carrying the track index and mode 0,
 * and posts it through MusicPlayer.post.
 */
package app.localmusic

import android.media.MediaPlayer

class CompletionListener(
    private val player: MusicPlayer,
    private val trackIndex: Int,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        player.post(DispatchLambda(player, trackIndex, mp, 0) as Runnable)
    }
}
