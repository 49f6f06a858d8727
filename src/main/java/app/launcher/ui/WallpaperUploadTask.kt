package app.launcher.ui

import android.view.View

/**
 * kind 2: the video for this source key failed to play; it is not down-scaled again and the
 * saved wallpaper is loaded once more.
 * kind 3: an imported file waits to be applied as the wallpaper.
 * kind 4: a file uploaded from the phone is applied, with a toast telling the result.
 */
class WallpaperUploadTask(
    private val controller: WallpaperController,
    private val path: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            2 -> controller.finishVideoCache(path, null, 0L)
            3 -> {
                if (!controller.activity.isHostActive()) return
                controller.applyPath(path)
                (controller.viewProvider.invoke() as View?)?.let { controller.updateCountLabels(it, null) }
            }
            else -> {
                if (!controller.activity.isHostActive()) return
                WallpaperController.applyPathStatus(controller, path)
            }
        }
    }
}
