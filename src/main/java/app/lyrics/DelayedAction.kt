package app.lyrics

import app.localmusic.MusicAvailability
import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/** A task posted to the main thread. Kind 7 applies a local-library availability to the screen. */
class DelayedAction(private val target: Any, private val kind: Int, private val value: Any?) : Runnable {
    override fun run() {
        when (kind) {
            7 -> {
                val activity = target as LocalMusicActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    LocalMusicActivity.applyAvailability(activity, value as MusicAvailability)
                }
            }
        }
    }
}
