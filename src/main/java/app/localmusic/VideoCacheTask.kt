package app.localmusic

import app.launcher.ui.DialogHelper
import app.launcher.ui.WallpaperController
import java.io.File

/**
 * After the cache job [job] for the video wallpaper [key] ended, resolves the file to play for
 * [path] again off the main thread and plays it while that wallpaper is still the current one.
 */
class VideoCacheTask(
    private val controller: WallpaperController,
    private val path: String,
    private val key: String,
    private val job: Long,
) : Runnable {
    override fun run() {
        val activity = controller.activity
        val resolved = DialogHelper.resolveWallpaperFile(activity, File(path)) ?: return
        activity.runOnUiThread {
            if (!activity.isHostActive() || controller.wallpaperKey != key || !controller.isDynamicEnabled()) return@runOnUiThread
            controller.applyVideoWallpaper(resolved.absolutePath, controller.active)
        }
    }
}
