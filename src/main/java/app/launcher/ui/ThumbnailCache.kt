package app.launcher.ui

import android.graphics.Bitmap
import android.util.LruCache
import java.io.File
import java.util.Locale

/** Thumbnails of the wallpaper files in the manage list, by absolute path. */
object ThumbnailCache {
    private val cache = LruCache<String, Bitmap>(64)

    fun get(path: String): Bitmap? = cache.get(path)?.takeIf { !it.isRecycled }

    fun put(path: String, bitmap: Bitmap) {
        cache.put(path, bitmap)
    }

    fun hasThumbnail(path: String): Boolean = get(path) != null

    /** The file type shown next to a thumbnail: the upper-case extension, e.g. "JPG". */
    fun typeLabel(file: File): String = file.extension.uppercase(Locale.ROOT).ifEmpty { "?" }
}
