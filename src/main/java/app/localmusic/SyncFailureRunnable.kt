package app.localmusic

import com.fenvevia.qiangu.launcher.localmusic.LocalMusicActivity

/** The section keys could not be computed: the A–Z index shows no letters (kind 1: the song list). */
class SyncFailureRunnable(
    private val activity: LocalMusicActivity,
    private val generation: Int,
    private val lookup: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.applySections(lookup, generation, emptyList(), IntArray(27) { -1 })
    }
}
