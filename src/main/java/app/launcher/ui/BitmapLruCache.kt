/*
 * LRU cache of bitmaps keyed by string whose budget is counted in kilobytes of bitmap memory
 * rather than entries, so maxSize is a KB limit.
 */
package app.launcher.ui

import android.graphics.Bitmap
import android.util.LruCache

internal class BitmapLruCache(
    maxSize: Int,
    private val mode: Int,
) : LruCache<String, Bitmap>(maxSize) {

    /**
     * Every entry weighs at least 1; e.g. a 100x100 ARGB_8888 bitmap is 40000 bytes, 40000/1024 =
     * 39. In mode 0 a recycled bitmap, or any failure reading byteCount, also counts as 1.
     */
    override fun sizeOf(key: String, value: Bitmap): Int {
        return when (mode) {
            0 -> {
                if (value.isRecycled) {
                    1
                } else {
                    try {
                        val kb = value.byteCount / 1024
                        val res = if (kb < 1) 1 else kb
                        res
                    } catch (t: Throwable) {
                        1
                    }
                }
            }
            else -> {
                val kb = value.byteCount / 1024
                val res = if (kb < 1) 1 else kb
                res
            }
        }
    }

    override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
        when (mode) {
            0 -> {
            }
            else -> {
            }
        }
    }
}
