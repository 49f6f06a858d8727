/*
 * Completes a wallpaper change in one of three ways set by kind. The File constructor always gives
 * kind 2, and that branch covers every kind other than 0 and 1. It runs only if the activity is
 * ready and the dynamic setting still matches; it then applies the target file's path when a file
 * was produced and resets the wallpaper otherwise. Kind 1 re-posts itself as kind 0 on the UI
 * thread. Kind 0 clears busy, swipe and layer state, then either finishes the video cache for the
 * canonical path or reports a failed video play.
 */
package app.launcher.ui

import java.io.File

class WallpaperFinishCallback private constructor(
    private val kind: Int,
    private val controller: WallpaperController,
    private val dynamic: Boolean,
    private val file: File?,
    private val target: Any?
) : () -> Unit {

    constructor(controller: WallpaperController, dynamic: Boolean, file: File?, target: File) :
        this(2, controller, dynamic, file, target)

    constructor(controller: WallpaperController, dynamic: Boolean, path: String, file: File?, kind: Int) :
        this(kind, controller, dynamic, file, path)

    override fun invoke() {
        when (kind) {
            0 -> {
                val m = controller
                m.cancelPendingSwitch()
                m.setBusy(false)
                m.lastSetPath = null
                m.clearSwipe()
                m.clearLayerType()
                val path = target as String
                if (dynamic) {
                    m.resetOverlayOrder()
                    m.finishVideoCache(MediaFileUtils.canonicalPath(path), file, 0L)
                } else {
                    m.onVideoPlayFailed(path)
                }
            }
            1 -> {
                val m = controller
                val a = m.activity
                a.runOnUiThread(WallpaperFinishCallback(m, dynamic, target as String, file, 0))
            }
            else -> {
                val m = controller
                // If the dynamic setting changed since this callback was made, the result no
                // longer fits and is skipped.
                if (m.activity.isReady() && m.isDynamicEnabled() == dynamic) {
                    if (file != null) {
                        val a = target as File
                        m.applyPath(a.absolutePath)
                    } else {
                        m.resetWallpaper(true)
                    }
                }
            }
        }
    }
}
