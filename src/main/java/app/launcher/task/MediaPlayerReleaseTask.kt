/*
 * Runnable that ends use of a MediaPlayer in one of three ways chosen by kind; kind 2 and any
 * unlisted kind both call GearVoiceAudio.onPlaybackDone.
 */
package app.launcher.task

import android.media.MediaPlayer
import app.cynetor.CyneTorPlayback
import gear.voice.GearVoiceAudio

class MediaPlayerReleaseTask(val player: MediaPlayer, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> CyneTorSound.releasePlayer(player)
            // Stops only if this is still CyneTorPlayback's current player, so an old task leaves
            // a newer player running.
            1 -> if (CyneTorPlayback.player === player) {
                CyneTorPlayback.stopPlayer()
            }
            2 -> GearVoiceAudio.onPlaybackDone(player)
            else -> GearVoiceAudio.onPlaybackDone(player)
        }
    }
}
