/*
 * Makes one status-controller call on MainActivity, chosen by the constructor used. The
 * one-argument form dismisses with the fixed reason "adb-authorized", and the two-argument form
 * refreshes with the reason given.
 */
package app.boot

import com.fenvevia.qiangu.launcher.MainActivity

/**
 * MainActivityReasonTask — forwards a reason string to MainActivity's status controller
 * while the activity is alive.
 */
class MainActivityReasonTask : Runnable {
    val kind: Int
    val activity: MainActivity
    val reason: String

    constructor(activity: MainActivity) {
        kind = 1
        this.activity = activity
        reason = "adb-authorized"
    }

    constructor(activity: MainActivity, reason: String) {
        kind = 0
        this.activity = activity
        this.reason = reason
    }

    override fun run() {
        val activity = activity
        val reason = reason
        when (kind) {
            // Both branches do nothing once the activity is not alive or has no statusController.
            0 -> if (activity.isAlive()) activity.statusController?.refresh(reason)
            else -> if (activity.isAlive()) activity.statusController?.dismiss(reason)
        }
    }
}
