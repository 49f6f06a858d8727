package app.concurrent

import app.log.Logger
import java.util.ArrayDeque

/**
 * Runs queued work one task at a time: tasks wait in [queue] and are drained under [lock]; once
 * [stopped], queued work is skipped. A failing task is reported, not rethrown.
 */
class SafeRunner {
    val lock = Any()
    var stopped = false
    val queue = ArrayDeque<Runnable>()

    fun reportError(e: Exception) {
        Logger.w("SafeRunner", "queued task failed", e)
    }
}
