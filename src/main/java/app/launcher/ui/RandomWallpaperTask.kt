package app.launcher.ui

import java.io.File
import kotlin.random.Random

/**
 * Picks a wallpaper other than the one at [currentIndex] off the main thread, then applies it on
 * the main thread while the desktop is still up.
 */
class RandomWallpaperTask(
    private val currentIndex: Int,
    private val controller: WallpaperController,
    private val files: List<File>,
) : Runnable {
    override fun run() {
        if (files.isEmpty()) return
        val choices = files.indices.filter { it != currentIndex }
        val index = if (choices.isEmpty()) 0 else choices[Random.nextInt(choices.size)]
        val path = files[index].absolutePath
        controller.activity.mainHandler.post {
            if (controller.activity.isHostActive()) controller.applyPath(path)
        }
    }
}
