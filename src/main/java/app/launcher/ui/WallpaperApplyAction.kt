/*
 * Callback for a wallpaper video. With closeCurrent 0 it either finishes the video cache for the
 * canonical key path and file, or reports a playback failure. Any other value re-runs a copy with
 * closeCurrent 0 through activity.runAction.
 */
package app.launcher.ui

import java.io.File

class WallpaperApplyAction(private val controller: DynamicWallpaperController, private val defaultPath: String, private val useDefault: Boolean, private val key: String, private val file: File, private val closeCurrent: Int): () -> Unit {

    override fun invoke() {
        when (closeCurrent) {
            0 -> {
                val path =
                    controller.activity.prefs().getString("wallpaper_path", null) ?: defaultPath
                if (useDefault) {
                    controller.finishVideoCache(
                        MediaFileUtils.canonicalPath(key),
                        file,
                        0L
                    )
                } else {
                    controller.onVideoPlayFailed(path)
                }
                return
            }

            else -> {
                // The copy keeps every argument and changes only closeCurrent to 0, so the second
                // run takes the branch above.
                controller.activity.runAction(
                    WallpaperApplyAction(controller,
                        defaultPath,
                        useDefault,
                        key,
                        file,
                        0
                    )
                )
                return
            }
        }
    }
}
