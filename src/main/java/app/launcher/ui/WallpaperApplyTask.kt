/*
 * Runs one of four wallpaper steps against DynamicWallpaperController, chosen by taskKind. Kind 0
 * starts a video wallpaper behind a snapshot of the frame currently shown. Kind 1 decides whether
 * to hand over an optimized copy of the current video, and kind 2 hands a given file over
 * directly. Any other kind applies the configured video, provided the stored preference still
 * names this path. The three-argument constructors fix kind 0 or kind 1 by argument order, and the
 * four-argument constructor takes the kind explicitly.
 */
package app.launcher.ui

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import app.callback.ValueProvider
import app.log.Logger
import com.fenvevia.qiangu.launcher.R
import java.io.File

class WallpaperApplyTask private constructor(
    private val taskKind: Int,
    private val file: File?,
    private val wallpaperCtrl: DynamicWallpaperController,
    private val path: String,
) : ValueProvider {

    constructor(wallpaperCtrl: DynamicWallpaperController, file: File?, path: String) :
        this(0, file, wallpaperCtrl, path)

    constructor(wallpaperCtrl: DynamicWallpaperController, path: String, file: File?, taskKind: Int) :
        this(taskKind, file, wallpaperCtrl, path)

    constructor(file: File?, wallpaperCtrl: DynamicWallpaperController, path: String) :
        this(1, file, wallpaperCtrl, path)

    override operator fun invoke() {
                when (taskKind) {
                    0 -> {
                        // Kind 0 does nothing unless the controller's busy flag is still set.
                        if (wallpaperCtrl.busy) {
                            val localFile = file
                            // A null file is treated as an unreadable video. Busy and lastSetPath
                            // are cleared, a warning is logged and shown as a toast, and
                            // onVideoPlayFailed receives the original path.
                            if (localFile == null) {
                                wallpaperCtrl.setBusy(false)
                                wallpaperCtrl.lastSetPath = null
                                Logger.w(
                                    "DeskWallpaper",
                                    "video readable fail path=$path",
                                    null,
                                )
                                ToastHelper.show(
                                    wallpaperCtrl.activity,
                                    false,
                                    R.string.wallpaper_video_invalid_skipped,
                                )
                                wallpaperCtrl.onVideoPlayFailed(path)
                            } else {
                                val absolutePath = localFile.absolutePath
                                // If the activity is no longer alive, only busy and lastSetPath
                                // are reset, and no view is touched.
                                if (!wallpaperCtrl.activity.isAlive()) {
                                    wallpaperCtrl.setBusy(false)
                                    wallpaperCtrl.lastSetPath = null
                                } else {
                                    var container = wallpaperCtrl.container
                                    // A missing container gets one attempt at creation through
                                    // ensureOverlayViews. If it is still null, the same reset runs
                                    // and the task stops.
                                    if (container == null) {
                                        wallpaperCtrl.ensureOverlayViews()
                                        container = wallpaperCtrl.container
                                    }
                                    if (container == null) {
                                        wallpaperCtrl.setBusy(false)
                                        wallpaperCtrl.lastSetPath = null
                                    } else {
                                        val stillView = wallpaperCtrl.ensureOverlayViews()
                                        val player = wallpaperCtrl.videoView
                                        val textureView = player.videoView
                                        var bitmap: Bitmap? = null
                                        // A snapshot is attempted only when the player reports a
                                        // ready surface and a first frame, and the texture view is
                                        // available, visible and non-empty. Otherwise bitmap stays
                                        // null.
                                        if (textureView != null && player.surfaceReady && player.firstFrame &&
                                            textureView.isAvailable && textureView.visibility == View.VISIBLE &&
                                            textureView.width > 0 && textureView.height > 0
                                        ) {
                                            // Half-size snapshot of the current video frame
                                            val width = (textureView.width / 2).coerceAtLeast(1)
                                            // coerceAtLeast(1) keeps the size positive. For
                                            // example, a 1920x720 view gives 960x360, while a
                                            // width of 1 halves to 0 and is raised back to 1.
                                            val height = (textureView.height / 2).coerceAtLeast(1)
                                            bitmap = runCatching { textureView.getBitmap(width, height) }.getOrNull()
                                            // Any exception from getBitmap, or a recycled or
                                            // zero-sized result, leaves bitmap null so the
                                            // fallback runs.
                                            if (bitmap == null || bitmap.isRecycled ||
                                                bitmap.width <= 0 || bitmap.height <= 0
                                            ) {
                                                bitmap = null
                                            }
                                        }
                                        // Without a usable snapshot, the raw video path goes
                                        // straight to applyVideoWallpaper and none of the steps
                                        // below run.
                                        if (bitmap == null) {
                                            wallpaperCtrl.applyVideoWallpaper(absolutePath, wallpaperCtrl.active)
                                        } else {
                                            // With a snapshot, the wallpaper key is set first.
                                            // Running animations on both image views are then
                                            // cancelled so they can't overwrite the values set
                                            // next, and the snapshot is shown fully opaque with no
                                            // offset.
                                            wallpaperCtrl.wallpaperKey = path.canonicalPath()
                                            stillView.animate().cancel()
                                            wallpaperCtrl.nextView?.animate()?.cancel()
                                            stillView.scaleType = ImageView.ScaleType.CENTER_CROP
                                            stillView.translationX = 0.0f
                                            stillView.setImageBitmap(bitmap)
                                            stillView.alpha = 1.0f
                                            // The second image view is hidden and emptied so that
                                            // only the snapshot is visible.
                                            wallpaperCtrl.nextView?.let { fade ->
                                                fade.translationX = 0.0f
                                                fade.alpha = 0.0f
                                                fade.setImageDrawable(null)
                                            }
                                            // This is read before the texture view is attached.
                                            // When it is true, play receives a frame callback of
                                            // kind 10 and false as its third argument.
                                            val detached = wallpaperCtrl.hasMultipleWallpapers(null)
                                            player.attachTextureView(container, false)
                                            // Raising the still view after the texture view is
                                            // attached keeps the snapshot drawn above it.
                                            container.bringChildToFront(stillView)
                                            // The retry count is reset before a 12000 ms delayed
                                            // step is scheduled.
                                            wallpaperCtrl.pendingRetries = 0
                                            wallpaperCtrl.scheduleDelayed(12000L)
                                            val source = File(absolutePath)
                                            val optimized = wallpaperCtrl.prepareOptimizedVideo(source, path)
                                            // changed compares canonical keys, so it is true only
                                            // when prepareOptimizedVideo returned a file other
                                            // than the source. The failure callback receives this
                                            // value.
                                            val changed = optimized.pathKey() != source.pathKey()
                                            // previewPath now names the file about to play and
                                            // playedKey is cleared. Kind 1 later compares its
                                            // optimized file against both.
                                            wallpaperCtrl.previewPath = optimized.absolutePath
                                            wallpaperCtrl.playedKey = null
                                            val optimizedPath = optimized.absolutePath
                                            val active = wallpaperCtrl.active
                                            val onFrame = if (detached) WallpaperActionLambda(wallpaperCtrl, 10) else null
                                            // The optimized file plays with reorder off. When
                                            // playback is prepared, StillFadeCallback receives the
                                            // still view and container. If playback fails,
                                            // VideoReadyCallback receives the changed flag and
                                            // both paths.
                                            wallpaperCtrl.videoView.play(
                                                optimizedPath,
                                                active,
                                                !detached,
                                                onFrame,
                                                reorder = false,
                                                onPrepared = StillFadeCallback(wallpaperCtrl, path, stillView, container, 1),
                                                onFailed = VideoReadyCallback(wallpaperCtrl, changed, path, optimized, 1),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    1 -> {
                        val localFile = file
                        // Kind 1 needs a non-null file, and isCurrentWallpaper() must be true.
                        if (localFile != null && wallpaperCtrl.isCurrentWallpaper()) {
                            // Nothing happens while VideoWallOptimizer reports work in progress
                            // for this canonical path.
                            if (!VideoWallOptimizer.isInProgress(
                                    path.canonicalPath(),
                                )
                            ) {
                                val optimized =
                                    wallpaperCtrl.prepareOptimizedVideo(localFile, path)
                                val optimizedKey = optimized.absolutePath.canonicalPath()
                                val editorKey =
                                    wallpaperCtrl.previewPath?.canonicalPath()
                                // The optimized file is handed over only if its canonical path
                                // differs from previewPath, from playedKey and from the source
                                // itself. A null previewPath never matches. If
                                // prepareOptimizedVideo returned the source, nothing is done.
                                if (optimizedKey != editorKey &&
                                    wallpaperCtrl.playedKey != optimizedKey &&
                                    optimizedKey != localFile.absolutePath.canonicalPath()
                                ) {
                                    wallpaperCtrl.onOptimizedVideoReady(
                                        path.canonicalPath(),
                                        optimized,
                                        0,
                                    )
                                }
                            }
                        }
                    }
                    2 -> {
                        // Kind 2 requires a non-null file, because file!! throws
                        // NullPointerException otherwise. Unlike kind 1, it passes path without
                        // canonicalizing it.
                        wallpaperCtrl.onOptimizedVideoReady(
                            path,
                            file!!,
                            0,
                        )
                    }
                    else -> {
                        if (wallpaperCtrl.activity.isAlive()) {
                            val configuredPath =
                                wallpaperCtrl.activity.prefs().getString("wallpaper_path", null)
                            // A task whose path no longer canonically matches the non-blank
                            // "wallpaper_path" preference does nothing.
                            if (!configuredPath.isNullOrBlank() &&
                                configuredPath.canonicalPath() ==
                                path.canonicalPath()
                            ) {
                                // Without a file, a cached bitmap for the path is shown if one
                                // exists, and otherwise the display is reset. The next switch is
                                // scheduled in both cases.
                                if (file == null) {
                                    if (!wallpaperCtrl.showCachedBitmap(path)) {
                                        wallpaperCtrl.resetDisplay(false)
                                    }
                                    wallpaperCtrl.scheduleNextSwitch()
                                } else if (wallpaperCtrl.coldBootPending) {
                                    wallpaperCtrl.pendingPath = file.absolutePath
                                    val handler = wallpaperCtrl.activity.uiHandler
                                    val playRunnable = wallpaperCtrl.playRunnable
                                    handler.removeCallbacks(playRunnable)
                                    if (wallpaperCtrl.active) {
                                        handler.postDelayed(playRunnable, 1800L)
                                        Log.i(
                                            "DeskWallpaper",
                                            "cold-boot defer video 1800ms",
                                        )
                                    } else {
                                        Log.i(
                                            "DeskWallpaper",
                                            "cold-boot defer video hold until resume",
                                        )
                                    }
                                } else {
                                    // Outside cold boot the video is applied at once. When the
                                    // controller isn't active, the next switch is also scheduled
                                    // with a 1200 ms delay.
                                    wallpaperCtrl.applyVideoWallpaper(
                                        file.absolutePath,
                                        wallpaperCtrl.active,
                                    )
                                    if (!wallpaperCtrl.active) {
                                        wallpaperCtrl.scheduleNextSwitch(
                                            delay = 1200L,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
}

/**
 * Path strings and files are compared through their MediaFileUtils canonical forms rather than as
 * raw text.
 */
private fun String.canonicalPath(): String = MediaFileUtils.canonicalPath(this)

private fun File.pathKey(): String = MediaFileUtils.canonicalKey(this)
