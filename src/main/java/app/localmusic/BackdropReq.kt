package app.localmusic

import android.graphics.Bitmap
import app.callback.ResultCallback

/**
 * Bundles a backdrop bitmap with its key, format label, epoch and callback.
 */
data class BackdropReq(
    val key: String,
    val bmp: Bitmap,
    val formatLabel: String,
    val epoch: Long,
    val onResult: ResultCallback
)
