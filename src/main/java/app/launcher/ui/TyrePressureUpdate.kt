/*
 * Applies a tyre-pressure snapshot to TyrePressureDisplay. In variant 1 it also schedules
 * follow-up refreshes on the host's main handler while the snapshot holds no data. The display's
 * started, pendingUpdate, retryCount and refreshTask fields are the shared state read and updated
 * here.
 */
package app.launcher.ui

import com.fenvevia.qiangu.launcher.MainActivity
import com.fenvevia.qiangu.launcher.tyre.TyrePressureSnapshot

class TyrePressureUpdate(
    val owner: TyrePressureDisplay,
    val snapshot: TyrePressureSnapshot,
    val variant: Int
) : () -> Unit {

    override fun invoke() {
        when (variant) {
            0 -> {
                val display = this.owner
                // Variant 0 also applies the snapshot while only an update is pending, before the
                // display has started.
                if (display.started || display.pendingUpdate) {
                    TyrePressureDisplay.applySnapshot(display, this.snapshot)
                }
            }
            else -> {
                val display = this.owner
                if (display.started) {
                    val current = this.snapshot
                    TyrePressureDisplay.applySnapshot(display, current)
                    if (display.started && display.pendingUpdate) {
                        val host: MainActivity = display.host
                        if (host.isUiActive() && !current.hasAnyData()) {
                            // 尚无数据时按递增间隔重试，最多 5 次
                            val retries = display.retryCount
                            if (retries < 5) {
                                val next = retries + 1
                                display.retryCount = next
                                // The earlier refresh is cancelled first, so only the new task
                                // stays queued. The delay is next × 1024 ms: retry 3 waits 3072
                                // ms, and five retries span 15_360 ms in total.
                                display.cancelRefresh()
                                val task =
                                    TyreRefreshTask(display, 1)
                                display.refreshTask = task
                                val handler = host.mainHandler
                                val delayStepMs = 1024L
                                handler.postDelayed(task, next * delayStepMs)
                            }
                        } else {
                            // Data has arrived or the UI is inactive, so the retry counter resets
                            // and any queued refresh is dropped.
                            display.retryCount = 0
                            display.cancelRefresh()
                        }
                    } else {
                        display.retryCount = 0
                        display.cancelRefresh()
                    }
                }
            }
        }
    }
}
