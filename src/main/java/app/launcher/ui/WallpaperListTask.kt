package app.launcher.ui

import java.io.File

/**
 * The wallpaper files were listed off the main thread for the manage list. A token from before a
 * reset() is dropped; an empty list tells that there is nothing to manage.
 */
class WallpaperListTask(
    private val controller: WallpaperController,
    private val token: Int,
    private val files: List<File>,
) : Runnable {
    override fun run() {
        if (token != controller.generation) return
        controller.refreshScheduled = false
        controller.activity.mainHandler.removeCallbacks(controller.refreshRunnable)
        if (!controller.activity.isHostActive()) return
        if (files.isEmpty()) {
            controller.showNoFilesWarning(controller.isDynamicEnabled(), true)
        } else {
            controller.showManageDialog()
        }
    }
}
