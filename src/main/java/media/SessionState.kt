/*
 * Mirrors the session MediaSessionMonitor.followedController() returns: its package, media id,
 * duration, and a position base with speed. Reading positionMs calls refresh first, so every read
 * reflects the session followed at that moment. While the monitor is not running, it gives -1.
 */
package media

import android.media.MediaMetadata
import android.media.session.PlaybackState
import android.os.SystemClock

/**
 * The followed media session's package, song id and timing, read under [lock]. [refresh] takes
 * them from the session [MediaSessionMonitor] follows; [positionMs] is extrapolated from the
 * session's last position update, -1 when unknown.
 */
object SessionState {
    @JvmField val lock = Any()

    @Volatile var packageName: String? = null
    @Volatile var songId: String? = null
    @Volatile var durationMs: Long = 0L
    @Volatile var basePositionMs: Long = -1L
    @Volatile var baseElapsedMs: Long = 0L
    @Volatile var speed: Float = 0f

    val positionMs: Long
        get() {
            // Each read rereads the followed controller.
            refresh()
            val base = basePositionMs
            if (base < 0L) return -1L
            // Example: base 10,000 ms, 2,000 ms since the update, speed 1.0 gives 12,000. This is
            // clamped to 0..durationMs when the duration is known.
            val advanced = base + ((SystemClock.elapsedRealtime() - baseElapsedMs) * speed).toLong()
            return if (durationMs > 0L) advanced.coerceIn(0L, durationMs) else advanced.coerceAtLeast(0L)
        }

    fun refresh() {
        val controller = MediaSessionMonitor.followedController()
        if (controller == null) {
            packageName = null
            songId = null
            durationMs = 0L
            basePositionMs = -1L
            // baseElapsedMs is left as it was; base -1 makes positionMs return before using it.
            speed = 0f
            return
        }
        packageName = controller.packageName
        val metadata = controller.metadata
        songId = metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)
        durationMs = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION)?.coerceAtLeast(0L) ?: 0L
        val state = controller.playbackState
        if (state == null || state.position == PlaybackState.PLAYBACK_POSITION_UNKNOWN) {
            basePositionMs = -1L
            speed = 0f
            return
        }
        basePositionMs = state.position
        // The update time is on the elapsedRealtime clock, matching SystemClock.elapsedRealtime()
        // in positionMs.
        baseElapsedMs = state.lastPositionUpdateTime
        // A speed of 0 while not playing keeps the position fixed at its base.
        speed = if (state.state == PlaybackState.STATE_PLAYING) state.playbackSpeed else 0f
    }
}
