/*
 * Logs at most one failure reason, using compareAndSet so that only the first caller, even among
 * concurrent ones, gets to log.
 */
package app.pip

import app.log.Logger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 假屏幕点按穿透提示, 只记录第一次.
 */
object PipNotice {
    val shownOnce = AtomicBoolean(false)
    val disconnectedWarned = AtomicBoolean(false)

    fun reportFailure(reason: String) {
        if (!shownOnce.compareAndSet(false, true)) {
            return
        }
        Logger.log("假屏幕点按转不进去：$reason")
    }
}
