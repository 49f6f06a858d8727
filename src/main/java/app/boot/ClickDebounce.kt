package app.boot

import android.os.SystemClock
import app.launcher.LaunchGuard

/** Drops a tap that opens something less than 50 ms after the last open, as [LaunchGuard] does. */
object ClickDebounce {
    fun allow(): Boolean = synchronized(LaunchGuard.lock) {
        val now = SystemClock.elapsedRealtime()
        if (now - LaunchGuard.lastOpenAt < 50L) return false
        LaunchGuard.lastOpenAt = now
        true
    }
}
