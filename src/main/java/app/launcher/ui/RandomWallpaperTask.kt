package app.launcher.ui

import java.io.File

/**
 * Applies the wallpaper at [currentIndex] (the saved one, else the newest, as findCurrentIndex
 * gives it) on the main thread while the desktop is still up; -1 (the saved file is gone) stops.
 */
class RandomWallpaperTask(
    private val currentIndex: Int,
    private val controller: WallpaperController,
    private val files: List<File>,
) : Runnable {
    override fun run() {
        val path = files.getOrNull(currentIndex)?.absolutePath ?: return
        controller.activity.mainHandler.post {
            if (controller.activity.isHostActive()) controller.applyPath(path)
        }
    }
}
