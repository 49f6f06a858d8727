/*
 * Callback around dynamic video wallpaper playback, chosen by kind. Kind 0 starts a prepared file,
 * or reports failure when there is none; kind 1 clears the played key and finishes the video
 * cache; any other kind defers kind 1 through activity.runWhenReady. The five-argument constructor
 * builds kind 0.
 */
package app.launcher.ui

import app.callback.ValueProvider
import app.dispatch.MathUtils
import java.io.File

class WallpaperApplyTask2(
    private val controller: DynamicWallpaperController,
    private val key: String,
    private val owner: String,
    private val file: File?,
    private val timeoutMs: Long,
    private val kind: Int
) : ValueProvider {

    constructor(file: File?, controller: DynamicWallpaperController, key: String, owner: String, timeoutMs: Long) :
            this(controller, key, owner, file, timeoutMs, 0)

    override operator fun invoke(): Any {
        when (kind) {
            0 -> {
                val key = key
                val controller = controller
                val file = file
                if (file == null) {
                    controller.onVideoPlayFailed(key)
                } else if (controller.wallpaperKey == owner && controller.isCurrentWallpaper()) {
                    val multiple = controller.hasMultipleWallpapers(null)
                    controller.previewPath = file.absolutePath
                    // The played key is cleared before play so the new file starts without a
                    // recorded key.
                    controller.playedKey = null
                    // The third argument is true only with a single wallpaper; with several, a
                    // completion callback of mode 10 is passed instead.
                    controller.videoView.play(
                        file.absolutePath, controller.active, !multiple,
                        if (multiple) WallpaperActionLambda(controller, 10) else null,
                        onPrepared = WallpaperActionLambda(controller, 7),
                        onFailed = WallpaperUploadTask(controller, key, 2)::run,
                        startPositionMs = MathUtils.orDefault(timeoutMs, 0L)
                    )
                }
            }
            1 -> {
                // The key is cleared only if it still equals this task's key, so a newer key set
                // meanwhile survives.
                controller.playedKey.takeIf { it == key }?.let { controller.playedKey = null }
                controller.finishVideoCache(owner, file, timeoutMs)
            }
            else -> {
                // Re-creates this task as kind 1, so the cache work runs when the activity is
                // ready.
                controller.activity.runWhenReady(
                    WallpaperApplyTask2(controller, key, owner, file, timeoutMs, 1)
                )
            }
        }
        return Unit
    }
}
