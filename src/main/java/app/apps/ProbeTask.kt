/*
 * A Runnable for a worker thread, with two jobs. The constructor argument order sets kind: context
 * first gives 0, callback first gives 1. Kind 0 fetches the heartbeat and posts a DeferredTask
 * kind 0 to BackgroundRefresher.mainHandler, passing a success flag and the snapshot. Kind 1 hands
 * both fields to BatteryProbeModule.runProbe.
 */
package app.apps

import android.content.Context
import com.fenvevia.qiangu.launcher.battprobe.BatteryProbeModule

/** 后台线程任务：kind 0 刷新会员状态后回到主线程回调，kind 1 执行电池探测。 */
class ProbeTask : Runnable {
    @JvmField val kind: Int
    @JvmField val context: Context
    @JvmField val callback: Function2<*, *, *>

    constructor(context: Context, callback: Function2<*, *, *>) {
        kind = 0
        this.context = context
        this.callback = callback
    }

    constructor(callback: Function2<*, *, *>, context: Context) {
        kind = 1
        this.callback = callback
        this.context = context
    }

    override fun run() {
        when (kind) {
            0 -> {
                val context = this.context
                // runCatching catches any Throwable from the fetch, so a failure becomes a null
                // snapshot rather than ending the thread.
                val snapshot = runCatching { HeartbeatManager.fetchHeartbeat(context) }.getOrNull()
                val success = snapshot != null
                // The success flag travels in DeferredTask's busy slot. A failed fetch is reported
                // as (false, null), which the main-thread step then fills from the cache.
                BackgroundRefresher.mainHandler.post(DeferredTask(context, callback, success, snapshot, 0))
                return
            }
            else -> {
                BatteryProbeModule.runProbe(this.context, callback)
                return
            }
        }
    }
}
