package app.launcher.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import app.boot.stackBlur

/**
 * Makes the music card's ambience image off the UI thread: the cover is scaled to [size] px and
 * blurred, then shown behind the card, darkened. A result whose [loadId] is no longer the
 * controller's latest (a newer cover or a clear came meanwhile) is dropped.
 */
class CoverDecodeTask(
    val cover: Bitmap,
    val controller: MusicCoverController,
    val size: Int,
    val loadId: Int,
) : Runnable {

    override fun run() {
        val ambience = runCatching {
            val scaled = Bitmap.createScaledBitmap(cover, size, size, true)
            val mutable = if (scaled.isMutable && scaled !== cover) scaled else scaled.copy(Bitmap.Config.ARGB_8888, true)
            stackBlur(mutable, maxOf(4, size / 12))
            mutable
        }.getOrNull() ?: return
        controller.host.runOnUi(Runnable {
            val host = controller.host
            if (loadId != controller.loadCounter || !host.hasBinding()) {
                ambience.recycle()
                return@Runnable
            }
            val view = host.binding.ivKugouAlbumAmbience
            val old = controller.ambienceBitmap
            controller.ambienceBitmap = ambience
            view.setImageBitmap(ambience)
            view.setColorFilter(Color.argb(96, 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
            view.visibility = View.VISIBLE
            old?.takeIf { it !== ambience && !it.isRecycled }?.recycle()
        })
    }
}
