package app.launcher.ui

import java.io.File

/**
 * The down-scaled copy failed to play: it is no longer tried for this source, and the source
 * video resumes at the position the copy had taken over from.
 */
class VideoFailureCallback(
    private val controller: WallpaperController,
    private val optimizedKey: String,
    private val key: String,
    private val file: File,
    private val position: Long,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // playedKey is cleared only while it still names this copy, so a newer one is kept.
        if (controller.playedKey == optimizedKey) controller.playedKey = null
        controller.finishVideoCache(key, file, if (kind == 2) position else 0L)
    }
}
