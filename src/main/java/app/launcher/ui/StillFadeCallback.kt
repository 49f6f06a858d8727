package app.launcher.ui

import android.view.ViewGroup
import android.widget.ImageView

/**
 * The video behind the still frame has shown its first frame: the still fades out so the video
 * shows, and the next wallpaper is pre-cached.
 */
class StillFadeCallback(
    private val controller: WallpaperController,
    private val path: String,
    private val stillView: ImageView,
    private val container: ViewGroup,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (!controller.activity.isHostActive()) return
        controller.lastKey = null
        stillView.animate().cancel()
        // A newer wallpaper took the frame meanwhile: the still stays as it is.
        if (controller.wallpaperKey != MediaFileUtils.canonicalPath(path)) return
        stillView.animate().alpha(0f).setDuration(240L).withEndAction {
            controller.videoView.videoView?.let { if (it.parent === container) container.bringChildToFront(it) }
        }.start()
        controller.precacheCurrent()
    }
}
