/*
 * Delivers a loaded bitmap back to the wallpaper controller, either posted as a Runnable or called
 * through invoke, which run forwards to. The result is applied only while the activity is alive
 * and the controller's swipe direction and path still match this request. A null bitmap ends the
 * swipe; otherwise the bitmap is cached, shown and given a zero offset.
 */
package app.launcher.ui

import android.graphics.Bitmap
import android.widget.ImageView
import app.callback.ValueProvider

internal class BitmapLoadAction(
    private val loader: DynamicWallpaperController,
    private val requestId: Int,
    private val path: String,
    private val bitmap: Bitmap?,
    private val imageView: ImageView,
    private val thumbView: ImageView,
    private val width: Int,
    private val height: Int,
) : ValueProvider, Runnable {
    override fun run() {
        invoke()
    }

    override fun invoke(): Any {
        val loader = loader
        val isAlive = loader.activity.isAlive()
        // A result whose request id or path no longer matches the controller is dropped without
        // touching any state.
        if (isAlive && loader.swipeDirection == requestId && loader.swipePath == path) {
            val bitmap2 = bitmap
            if (bitmap2 == null) {
                if (loader.swipeDone) {
                    loader.swipeDone = false
                }
                loader.finishSwipe()
            } else {
                loader.cacheBitmap(bitmap2, path)
                imageView.setImageBitmap(bitmap2)
                DynamicWallpaperController.applySwipeOffset(thumbView, imageView, 0.0f, width, height)
                loader.swipeReady = true
                // swipeDone is cleared before finishPendingSwipe runs, so one set flag triggers it
                // once.
                if (loader.swipeDone) {
                    loader.swipeDone = false
                    loader.finishPendingSwipe()
                }
            }
        }
        return Unit
    }
}
