/*
 * One queued equalizer push, run on the bridge's handler thread. The bridge's pendingPush field is
 * the only marker of which task is current. It is checked before the push, after it, and before
 * each reschedule, so a replaced task stops quietly.
 */
package app.dock.pip

import android.content.Context
import app.log.Logger

// 带重试的 setOemEqualizer 推送任务。
// 仅当自己仍是 OemEqualizerBridge.pendingPush 时才执行；推送失败时按递增间隔重试，
// 成功后清除失败标记并回调 true，重试用尽后回调 false。
class EqualizerPushTask(
    private val context: Context,
    private val enabled: Boolean,
    private val bands: IntArray,
    private val bass: Int
) : Runnable {

    /**
     * Allows three retries after the first attempt, so at most four pushes. The counter is read to
     * pick the delay before it is decremented.
     */
    private var retriesLeft = 3
    private val callback: ((Any?) -> Any)? = SettingsFlagSetter

    override fun run() {
        if (OemEqualizerBridge.pendingPush != this) {
            return
        }
        // An exception counts as a failure just like a false return. Only the exception path
        // reports here, because a false return was already reported inside applyEqualizer.
        val ok = runCatching {
            OemEqualizerBridge.applyEqualizer(context, enabled, bands, bass)
        }.onFailure {
            Logger.e("OemEqBridge: push failed: " + it.message)
            OemEqualizerBridge.reportFailure(it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
        if (OemEqualizerBridge.pendingPush != this) {
            return
        }
        if (ok) {
            OemEqualizerBridge.failureReported = false
            callback?.invoke(true)
            return
        }
        if (retriesLeft > 0) {
            // 重试间隔逐次拉长：1.5s → 3s → 8s
            val delay = when (retriesLeft) {
                3 -> 1500L
                2 -> 3000L
                else -> 8000L
            }
            retriesLeft -= 1
            if (OemEqualizerBridge.pendingPush == this) {
                OemEqualizerBridge.handler.postDelayed(this, delay)
            }
            return
        }
        callback?.invoke(false)
    }
}
