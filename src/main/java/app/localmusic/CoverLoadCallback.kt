/*
 * Handles a decoded cover bitmap for one request. Results from a superseded generation are
 * dropped. A null bitmap falls back to whatever is already cached for the key and posts a BlurTask
 * with it. A real bitmap clears the key's failure mark, is cached, and is posted to the main
 * thread as a MetadataTask before a blur may be scheduled.
 */
package app.localmusic

import android.graphics.Bitmap

/** 封面解码完成后的回调：写入缓存并通知调用方 */
class CoverLoadCallback(
    private val requestId: Long,
    private val cacheKey: String,
    private val sourcePath: String,
    private val shouldCache: Boolean,
    private val callback: (CoverResult) -> Unit,
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        // 请求已过期则丢弃结果
        if (ArtworkLoader.generation.get() != requestId) return
        if (bitmap == null) {
            val fallback: CoverResult?
            synchronized(ArtworkLoader.cache) { fallback = ArtworkLoader.cache[cacheKey] }
            ArtworkLoader.mainHandler.post(BlurTask(requestId, callback, fallback, cacheKey, sourcePath))
            return
        }
        ArtworkLoader.failedKeys.remove(cacheKey)
        val initialResult = CoverResult(cacheKey, bitmap, null, sourcePath)
        synchronized(ArtworkLoader.cache) { ArtworkLoader.cache.put(cacheKey, initialResult) }
        ArtworkLoader.mainHandler.post(MetadataTask(requestId, callback, initialResult, 0))
        // The blur is scheduled only if caching was requested, the key still belongs to the
        // current track, no failure has been recorded for it, and the generation still equals
        // requestId. The generation is checked again because the work above gives other threads
        // time to start a newer request.
        val scheduleResult = shouldCache && ArtworkLoader.currentTrackKey.get() == cacheKey && !ArtworkLoader.isFailed(cacheKey) && ArtworkLoader.generation.get() == requestId
        if (scheduleResult) ArtworkLoader.scheduleBlur(requestId, bitmap, callback, cacheKey, sourcePath)
    }
}
