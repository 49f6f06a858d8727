/*
 * Loads lyrics for one track and turns any failure into an ERROR result. It updates the shared
 * cache state only while requestCount still equals generation. It posts the result to the main
 * thread only while clearCount still equals requestId.
 */
package app.localmusic

import android.content.Context

class LyricsLoadRunnable(
    private val requestId: Long, private val generation: Long, private val context: Context?,
    private val source: LocalMusicTrack?, private val key: String, private val onResult: (LoadResult) -> Unit
) : Runnable {
    override fun run() {
        // A null context or source throws inside runCatching, so that case also becomes an ERROR
        // result.
        val loaded = runCatching { LyricsCache.loadLyric(context!!, source!!) }
        val result = loaded.getOrNull() ?: LoadResult(key, LyricStatus.ERROR)
        val stillCurrent = LyricsCache.clearCount.get() == requestId
        if (LyricsCache.requestCount.get() == generation) {
            LyricsCache.updateState(result, result.status == LyricStatus.READY)
        }
        if (stillCurrent) {
            LyricsCache.mainHandler.post(MetadataTask(requestId, onResult, result, 2))
        }
    }
}
