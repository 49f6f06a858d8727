/*
 * Handles seek bar touches for one of two targets chosen by kind: kind 0 drives the music
 * activity, flagging user seeking and sending a seek to the playback service on release, and any
 * other kind drives a LyricOverlay, seeking live while dragging with its hide timer stopped.
 */
package app.localmusic

import android.widget.SeekBar
import app.lyrics.LyricOverlay
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

class LocalMusicSeekListener(private val kind: Int, private val target: Any) : SeekBar.OnSeekBarChangeListener {
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        when (kind) {
            0 -> {
                (target as LocalMusicActivity).userSeeking = false
                // Progress is read as thousandths of the duration. With a duration of 200000 ms
                // and progress 250, the seek position is 50000 ms.
                val dur = PlaybackHolder.state.durationMs.coerceAtLeast(1L)
                LocalMusicUtils.startPlaybackService(
                    target as LocalMusicActivity,
                    "com.fenvevia.qiangu.launcher.localmusic.SEEK",
                    { intent -> intent.putExtra("position", dur * (seekBar?.progress ?: 0) / 1000L) }
                )
            }
            else -> {
                // A null seek bar skips both the seek and the timer restart.
                if (seekBar != null) {
                    LyricOverlay.seekTo(target as LyricOverlay, seekBar.progress, true)
                    target.hideTimer.restart()
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        when (kind) {
            0 -> (target as LocalMusicActivity).userSeeking = true
            else -> {
                target as LyricOverlay
                target.hideTimer.cancel()
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        when (kind) {
            0 -> {}
            else -> {
                target as LyricOverlay
                // Ignores changes made in code or while seeking is locked.
                if (!target.seekLocked && fromUser) {
                    target.hideTimer.cancel()
                    LyricOverlay.seekTo(target, progress, false)
                }
            }
        }
    }
}
