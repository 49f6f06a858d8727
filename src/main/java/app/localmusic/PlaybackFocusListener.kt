/*
 * Applies audio focus changes to a MusicPlayer, but only while it is not released and plays MEDIA.
 * Gaining focus restores full volume and resumes if play was requested and the player is prepared.
 * A transient loss pauses but remembers whether to resume, ducking lowers the volume to 20%, and a
 * permanent loss pauses, clears the resume request and abandons focus. Each MediaPlayer call is
 * wrapped in safe, so a player in a bad state does not throw here.
 */
package app.localmusic

import android.media.AudioManager

class PlaybackFocusListener(
    private val player: MusicPlayer,
) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        val localPlayer = player
        if (localPlayer.released || localPlayer.playbackType != PlaybackMode.MEDIA) return
        val callback = localPlayer.callback
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                localPlayer.hasFocus = true
                safe { localPlayer.player?.setVolume(1.0f, 1.0f) }
                if (localPlayer.playWhenReady && localPlayer.prepared) {
                    safe { localPlayer.player?.start() }
                    callback.onPlaybackStateChanged(localPlayer.isPlaying)
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Read before pausing, since isPlaying turns false once the player is paused.
                val shouldResume = localPlayer.playWhenReady || localPlayer.isPlaying
                localPlayer.hasFocus = false
                localPlayer.playWhenReady = shouldResume
                safe { localPlayer.player?.pause() }
                callback.onPlaybackStateChanged(false)
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                safe { localPlayer.player?.setVolume(0.2f, 0.2f) }
            }

            AudioManager.AUDIOFOCUS_LOSS -> {
                localPlayer.hasFocus = false
                localPlayer.playWhenReady = false
                safe { localPlayer.player?.pause() }
                callback.onPlaybackStateChanged(false)
                localPlayer.abandonFocus()
            }
        }
    }
}
