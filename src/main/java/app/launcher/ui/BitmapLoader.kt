package app.launcher.ui

import android.widget.ImageView

class BitmapLoader(
    val owner: DynamicWallpaperController,
    val path: String?,
    val index: Int,
    val backImage: ImageView,
    val frontImage: ImageView,
    val width: Int,
    val height: Int
) : Runnable {

    override fun run() {
        val owner = this.owner
        val frontImage = this.frontImage
        // A null path throws here. The bitmap is loaded in this run, and applying it is handed to
        // postToUi.
        val path = this.path!!
        val bitmap = owner.loadBitmapForPath(path)
        val action = BitmapLoadAction(owner, index, path, bitmap, backImage, frontImage, width, height)
        owner.activity.postToUi(action as Runnable)
    }

    companion object {
        /**
         * The upload [address] drawn as a QR code, [sizePx] square (as the receive panel draws
         * its own); null when it cannot be encoded. Runs off the main thread.
         */
        @JvmStatic
        fun load(sizePx: Int, address: String): android.graphics.Bitmap? = AppUtils.loadThumbnail(sizePx, address)
    }
}
