package app.lyrics

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Reads the Kuwo car app's play position over its AutoSdk binder while its lyrics show; the
 * binding and each read are [PlaybackConnector]'s.
 */
internal object KuwoProgressPoller {
    val running: AtomicBoolean get() = PlaybackConnector.active

    var thread: Thread?
        get() = PlaybackConnector.worker
        set(value) { PlaybackConnector.worker = value }

    /** Polls every 500 ms; failed reads back off up to 4 s and eight in a row end the poll. */
    fun poll(context: Context) {
        var failures = 0
        while (running.get() && !Thread.currentThread().isInterrupted) {
            val ok = runCatching { PlaybackConnector.bindPlayback(context) }.getOrDefault(false)
            failures = if (ok) 0 else failures + 1
            if (failures >= 8) {
                stop()
                return
            }
            try {
                Thread.sleep(if (ok) 500L else minOf(4_000L, 1_000L * failures))
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    fun stop() = PlaybackConnector.stopPlayback()
}
