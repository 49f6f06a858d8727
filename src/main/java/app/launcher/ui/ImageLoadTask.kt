package app.launcher.ui

import android.widget.ImageView

// Kind 0 loads the bitmap for the path and hands it to the UI thread; other kinds commit the swipe.
class ImageLoadTask(
    val host: DynamicWallpaperController,
    val path: String,
    val front: ImageView,
    val back: ImageView,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Only a cache miss loads the bitmap from the path, and that load runs on this
                // task's thread.
                var bm = host.getCachedBitmap(path)
                if (bm == null) bm = host.loadBitmapForPath(path)
                // The views are touched only on the UI thread, via the posted task.
                host.activity.runOnUi(CoverArtLoadedTask(host, bm, front, back, path))
            }
            1 -> host.commitSwipe(path, front, back)
            else -> host.commitSwipe(path, front, back)
        }
    }
}
