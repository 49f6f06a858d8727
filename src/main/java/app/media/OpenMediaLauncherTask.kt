package app.media

import android.content.Context
import app.music.MusicAppLauncher

/**
 * An automation's "open music" with no package: opens the launcher's own music player, posted to
 * the automation handler. [fullOpen] and [kind] are the rule runner's arguments.
 */
class OpenMediaLauncherTask(
    private val fullOpen: Boolean,
    private val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        MusicAppLauncher.openInLauncher(context)
    }
}
