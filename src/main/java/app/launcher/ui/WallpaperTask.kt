package app.launcher.ui

import android.view.View
import java.io.File

/**
 * Wallpaper work for the IO executor; the result is handed back to the main thread.
 * kind 1: counts the image and video files and refreshes the count labels.
 * kind 2: decodes a newly applied image and shows it.
 * kind 3 (and 0, as WallpaperLoadTask): decodes the saved image again and shows it.
 * kind 4: queues the down-scaled copy of the saved video.
 */
class WallpaperTask(
    private val controller: WallpaperController,
    private val path: String?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        val activity = controller.activity
        when (kind) {
            1 -> {
                controller.resetCache()
                val counts = controller.getCounts()
                activity.runOnUiThread {
                    (controller.viewProvider.invoke() as View?)?.let { controller.updateCountLabels(it, counts) }
                }
            }
            0, 2, 3 -> {
                val target = path ?: return
                val bitmap = runCatching { controller.loadBitmapForPath(target) }.getOrNull()
                activity.runOnUiThread {
                    // A newer apply has moved the wallpaper on; this result is dropped.
                    if (kind == 2 && controller.lastSetPath != target) return@runOnUiThread
                    if (bitmap != null && !bitmap.isRecycled) {
                        controller.showBitmap(bitmap, target)
                        controller.scheduleAutoSwitch()
                    } else {
                        controller.setBusy(false)
                        controller.lastSetPath = null
                    }
                }
            }
            else -> {
                val target = path ?: return
                controller.prepareOptimizedVideo(File(target), target)
            }
        }
    }
}

/** The desktop's appearance pass loads a static wallpaper that is not shown yet through kind 0. */
typealias WallpaperLoadTask = WallpaperTask
