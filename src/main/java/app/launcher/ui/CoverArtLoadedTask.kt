package app.launcher.ui

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Puts a bitmap loaded off the UI thread on screen. Kind 0 (ImageLoadTask): the next wallpaper of
 * a swipe is shown in [back] and slid in over [front]; a failed load ends the swipe. Kind 1
 * (the LAN upload switch): the preview of the upload address is shown in [back] inside [frame].
 */
class CoverArtLoadedTask private constructor(
    val kind: Int,
    val host: DynamicWallpaperController,
    val bitmap: Bitmap?,
    val front: ImageView?,
    val back: ImageView,
    val path: String?,
    val root: View?,
    val frame: FrameLayout?,
) : Runnable {

    constructor(host: DynamicWallpaperController, bitmap: Bitmap?, front: ImageView, back: ImageView, path: String) :
        this(0, host, bitmap, front, back, path, null, null)

    constructor(host: DynamicWallpaperController, root: View, frame: FrameLayout, preview: ImageView, bitmap: Bitmap?) :
        this(1, host, bitmap, null, preview, null, root, frame)

    override fun run() {
        if (!host.activity.isHostActive()) return
        when (kind) {
            0 -> {
                // A newer swipe or wallpaper change replaced this one.
                if (host.lastSetPath != path) return
                val loaded = bitmap
                if (loaded == null) {
                    host.cancelPendingSwitch()
                    host.setBusy(false)
                    host.clearSwipe()
                    return
                }
                host.cacheBitmap(loaded, path!!)
                back.scaleType = ImageView.ScaleType.CENTER_CROP
                back.setImageBitmap(loaded)
                back.alpha = 0f
                back.translationX = host.getSlideWidth().toFloat()
                host.slideTransition(1, path)
            }
            else -> {
                if (!root!!.isAttachedToWindow) return
                if (bitmap == null) {
                    back.setImageDrawable(null)
                    return
                }
                frame?.visibility = View.VISIBLE
                back.visibility = View.VISIBLE
                back.setImageBitmap(bitmap)
            }
        }
    }
}
