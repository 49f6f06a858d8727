package app.launcher.ui

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * A sideways drag over the desktop's free area changes the wallpaper while
 * `wallpaper_swipe_enabled` is on: past the touch slop it starts [WallpaperController.switchByOffset]
 * (a drag to the left shows the next file), the images follow the finger, and on lifting a drag
 * of a quarter of the width or more is finished (finishPendingSwipe), a shorter one slides back.
 */
class WallpaperSwipeListener(private val controller: WallpaperController) : View.OnTouchListener {
    private var downX = 0f
    private var downY = 0f
    private var started = false

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val dx = event.x - downX
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                started = false
                return controller.activity.prefs().getBoolean("wallpaper_swipe_enabled", true) &&
                    controller.activity.canAnimateWallpaper()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!started) {
                    if (abs(dx) <= ViewConfiguration.get(view.context).scaledTouchSlop || abs(dx) <= abs(event.y - downY)) return true
                    started = controller.switchByOffset(if (dx < 0) 1 else -1)
                    if (!started) return false
                }
                val image = controller.currentView
                val next = controller.nextView
                if (controller.swipeDirection != 0 && !controller.swipeCached && image != null && next != null) {
                    val width = controller.getSlideWidth()
                    WallpaperController.applySwipeOffset(image, next, dx, width, if (controller.swipeDirection > 0) width else -width)
                }
            }
            MotionEvent.ACTION_UP -> if (started) {
                started = false
                if (abs(dx) >= controller.getSlideWidth() / 4) controller.finishPendingSwipe() else controller.finishSwipe()
            }
            MotionEvent.ACTION_CANCEL -> if (started) {
                started = false
                controller.finishSwipe()
            }
        }
        return true
    }
}
