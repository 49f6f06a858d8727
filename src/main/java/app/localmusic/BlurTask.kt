package app.localmusic

import android.graphics.Bitmap
import app.log.Logger

/**
 * Kind 0 builds the blurred backdrop for a cover on the blur thread and delivers the cover with it.
 * Kind 1 runs on the main thread and delivers what is cached (or an empty result) when the online
 * cover was not found.
 */
class BlurTask private constructor(
    private val kind: Int,
    private val generation: Long,
    private val source: Bitmap?,
    private val onResult: (CoverResult) -> Unit,
    private val fallback: CoverResult?,
    private val stateKey: String,
    private val formatLabel: String,
) : Runnable {
    constructor(generation: Long, source: Bitmap, onResult: (CoverResult) -> Unit, stateKey: String, formatLabel: String) :
        this(0, generation, source, onResult, null, stateKey, formatLabel)

    constructor(generation: Long, onResult: (CoverResult) -> Unit, fallback: CoverResult?, stateKey: String, formatLabel: String) :
        this(1, generation, null, onResult, fallback, stateKey, formatLabel)

    override fun run() {
        if (kind == 1) {
            if (ArtworkLoader.generation.get() != generation) return
            onResult(fallback ?: CoverResult(stateKey, null, null, formatLabel))
            return
        }
        val bitmap = source ?: return
        try {
            val backdrop = ArtworkLoader.buildBackdrop(bitmap, stateKey)
            if (ArtworkLoader.generation.get() != generation) return
            if (backdrop == null) {
                if (stateKey.isNotEmpty() && ArtworkLoader.currentTrackKey.get() == stateKey) ArtworkLoader.failedKeys.add(stateKey)
                return
            }
            val result = CoverResult(stateKey, bitmap, backdrop, formatLabel)
            if (stateKey.isNotEmpty()) {
                synchronized(ArtworkLoader.cache) { ArtworkLoader.cache[stateKey] = result }
            }
            ArtworkLoader.deliver(onResult, result)
        } catch (e: Throwable) {
            Logger.log(e)
            if (stateKey.isNotEmpty()) ArtworkLoader.failedKeys.add(stateKey)
        } finally {
            ArtworkLoader.finishBlur(bitmap, stateKey)
        }
    }
}
