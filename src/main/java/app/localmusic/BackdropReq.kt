package app.localmusic

import android.graphics.Bitmap

/**
 * A blur request that arrived while another blur for the same key was running; replayed by
 * [ArtworkLoader.finishBlur] if its epoch is still current.
 */
data class BackdropReq(
    val epoch: Long,
    val bitmap: Bitmap,
    val onResult: (CoverResult) -> Unit,
    val key: String,
    val formatLabel: String,
)

typealias PendingRequest = BackdropReq
