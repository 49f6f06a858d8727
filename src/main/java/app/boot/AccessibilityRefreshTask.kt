/*
 * Runs the accessibility enable step as a callable, raising the shared in-progress flag while it
 * runs and timing the call against a 10000 ms slow-call threshold.
 */
package app.boot

import android.content.Context
import android.os.SystemClock
import app.log.Logger

class AccessibilityRefreshTask(val context: Context, val forceRefresh: Boolean, val mode: Int) : () -> Any? {
    override fun invoke(): Any? {
        val requested = AccessibilityEnabler.enableRequested
        val b = context.applicationContext
        val a = AccessibilityEnabler.writeInProgress
        // The flag is cleared in the outer finally, so it drops even when enabling throws.
        a.set(true)
        try {
            val c = Logger
            val d = SystemClock.elapsedRealtime()
            try {
                return AccessibilityEnabler.enableAccessibility(b, forceRefresh, mode)
            } finally {
                val g = SystemClock.elapsedRealtime()
                Logger.logIfSlow(g - d, 10000L, "a11y", "开无障碍整段")
            }
        } finally {
            a.set(false)
        }
    }
}
