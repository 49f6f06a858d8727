/*
 * Runnable that passes its track fields and delayMs to CoverLoader.loadAndShowCover, then clears
 * CoverLoader.pendingKey only if it still holds this task's key.
 */
package app.music

import android.content.Context

class KeyedPlaybackTask(
    private val context: Context,
    private val title: String?,
    private val artist: String?,
    private val album: String?,
    private val delayMs: Long,
    private val key: String,
) : Runnable {
    override fun run() {
        try {
            CoverLoader.loadAndShowCover(delayMs, context.applicationContext, title, artist, album, key)
        } finally {
            // The equality check keeps a newer task's key from being cleared. The finally block
            // runs even when loading throws.
            if (CoverLoader.pendingKey.get() == key) {
                CoverLoader.pendingKey.set(null)
            }
        }
    }
}
