package app.launcher.ui

import android.util.LruCache

/** Remembers which wallpaper paths are videos, so lists need not test every name again. */
object VideoPathCache {
    val cache: Lazy<LruCache<String, Boolean>> = lazy { LruCache<String, Boolean>(256) }

    fun isKnownVideo(path: String): Boolean {
        if (path.isBlank()) return false
        val key = MediaFileUtils.canonicalPath(path)
        cache.value.get(key)?.let { return it }
        val video = MediaFileUtils.isVideoPath(path)
        cache.value.put(key, video)
        return video
    }
}
