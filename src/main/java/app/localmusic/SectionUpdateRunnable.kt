package app.localmusic

import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/** Hands the A–Z section indexes computed off the UI thread to the screen (kind 1: the song list). */
class SectionUpdateRunnable(
    private val activity: LocalMusicActivity,
    private val lookup: String,
    private val generation: Int,
    private val keys: List<String>,
    private val indexes: IntArray,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.applySections(lookup, generation, keys, indexes)
    }
}
