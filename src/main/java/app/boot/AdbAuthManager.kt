package app.boot

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Local-ADB authorization as work that needs it sees it: the live flag of [AdbStateNotifier], and
 * jobs that run on the ADB worker once the channel opens.
 */
object AdbAuthManager {

    @JvmField val isAuthorized: AtomicBoolean = AdbStateNotifier.authorized

    /** Local ADB is switched on, so authorization can still come and a job may wait for it. */
    val hasScheduledDelay: Boolean
        get() = AdbStateNotifier.enabled.get()

    /** Runs [task] on the ADB worker now when the channel is open, else once it opens. */
    fun runAuthenticatedCommand(task: () -> Any?) {
        if (AdbStateNotifier.gateOpen.get()) {
            AdbStateNotifier.post(task)
            return
        }
        val waiter = object : Runnable {
            override fun run() {
                if (!AdbStateNotifier.gateOpen.get()) return
                AdbStateNotifier.removeListener(this)
                AdbStateNotifier.post(task)
            }
        }
        AdbStateNotifier.addListener(waiter)
    }
}
