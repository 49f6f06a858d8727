/*
 * Callback that applies a wallpaper file, chosen by kind. Kinds 0 and 1 behave the same: a file
 * becomes the video wallpaper, and null just schedules the next switch. The two-argument
 * constructor builds kind 2, which sets the file as the wallpaper path only when none is stored
 * yet.
 */
package app.launcher.ui

import app.callback.ValueProvider
import java.io.File

class WallpaperFileAction(
    private val file: File?,
    private val controller: DynamicWallpaperController,
    private val kind: Int
) : ValueProvider {

    constructor(controller: DynamicWallpaperController, file: File?) :
            this(file, controller, 2)

    override operator fun invoke(): Any {
        when (kind) {
            0 -> if (file != null) {
                controller.applyVideoWallpaper(file.absolutePath, controller.active)
            } else {
                controller.scheduleNextSwitch()
            }
            1 -> if (file != null) {
                controller.applyVideoWallpaper(file.absolutePath, controller.active)
            } else {
                controller.scheduleNextSwitch()
            }
            else -> {
                val current = controller.activity.prefs().getString("wallpaper_path", null)
                // An existing non-blank path is kept; only a missing or blank one is filled.
                if (current == null || current.isBlank()) {
                    // Kind 2 requires a file; null throws NullPointerException here.
                    controller.applyPath(file!!.absolutePath)
                }
            }
        }
        return Unit
    }
}
