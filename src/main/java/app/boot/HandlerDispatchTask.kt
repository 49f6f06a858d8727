/*
 * Runnable that refreshes the main activity through the given Handler; both opcode branches make
 * the same call.
 */
package app.boot

import android.os.Handler

class HandlerDispatchTask(val handler: Handler, val opcode: Int) : Runnable {
    override fun run() {
        when (opcode) {
            0 -> {
                LauncherHelper.refreshMainActivity(handler)
                return
            }
            else -> {
                LauncherHelper.refreshMainActivity(handler)
                return
            }
        }
    }
}
