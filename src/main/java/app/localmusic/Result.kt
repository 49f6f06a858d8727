/*
 * Cover lookup result for a track key: optional cover and backdrop bitmaps, plus a format label.
 */
package app.localmusic

import android.graphics.Bitmap

data class Result(
        val trackKey: String,
        val bitmap: Bitmap?,
        val backdrop: Bitmap?,
        val formatLabel: String,
    )

typealias CoverResult = Result
typealias CacheEntry2 = Result
typealias CacheUpgrader = ArtworkLoader
