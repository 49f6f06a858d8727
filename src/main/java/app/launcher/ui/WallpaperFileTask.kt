package app.launcher.ui

import java.io.File

/**
 * Applies the first wallpaper file of the mode just switched to (video when video is true), once
 * it has been listed off the main thread. prepared is the file made ready for display, when one
 * was made.
 */
class WallpaperFileTask(
    private val controller: WallpaperController,
    private val video: Boolean,
    private val prepared: Any?,
    private val file: File,
) : Runnable {
    override fun run() {
        if (!controller.activity.isHostActive()) return
        // The mode was switched again meanwhile: this file no longer fits it.
        if (controller.isDynamicEnabled() != video) return
        val target = (prepared as? File)?.takeIf { it.isFile } ?: file
        controller.applyPath(target.absolutePath)
    }
}
