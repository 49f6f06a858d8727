package app.launcher.ui

import java.io.File

/**
 * kind 0: the down-scaled copy that took over from the source video has shown its first frame.
 * kind 1: a video start failed; a changed (optimized) copy falls back to its source, otherwise
 * the next wallpaper is tried.
 */
class VideoReadyCallback private constructor(
    private val controller: WallpaperController,
    private val key: String,
    private val optimizedKey: String?,
    private val changed: Boolean,
    private val file: File,
    private val kind: Int,
) : () -> Unit {

    constructor(controller: WallpaperController, key: String, optimizedKey: String, file: File, kind: Int) :
        this(controller, key, optimizedKey, false, file, kind)

    constructor(controller: WallpaperController, changed: Boolean, path: String, file: File, kind: Int) :
        this(controller, path, null, changed, file, kind)

    override fun invoke() {
        when (kind) {
            0 -> {
                if (controller.wallpaperKey != key) return
                controller.previewPath = file.absolutePath
                controller.playedKey = optimizedKey
                controller.lastKey = null
                controller.precacheCurrent()
            }
            else -> {
                if (changed) {
                    controller.finishVideoCache(MediaFileUtils.canonicalPath(key), file, 0L)
                } else {
                    controller.onVideoPlayFailed(key)
                }
            }
        }
    }
}
