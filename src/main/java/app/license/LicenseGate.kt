/*
 * One volatile flag: markLocked() raises it, needsReset() reports it and reset() lowers it again.
 */
package app.license

import android.content.Context

/** 记录“已解锁变为锁定”的转变，界面据此做一次重置。 */
object LicenseGate {
    @Volatile private var pendingReset = false

    fun markLocked() {
        pendingReset = true
    }

    fun needsReset(context: Context): Boolean = pendingReset

    fun reset() {
        pendingReset = false
    }
}
