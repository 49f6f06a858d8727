package app.boot

import app.foreground.ForegroundAppMonitor
import app.log.Logger as BootLog

/**
 * The spot check [delayMs] after the boot auto-launch opened [pkg]: when the launcher itself is
 * still in front, the launch did not take and the single fallback is queued.
 */
class LaunchCheckTask(
    val generation: Int,
    val context: android.content.Context,
    val pkg: String,
    val delayMs: Long,
) : Runnable {
    override fun run() {
        if (BootLaunchAppTask.pendingCheckTask === this) BootLaunchAppTask.pendingCheckTask = null
        if (generation != BootLaunchAppTask.generation.get()) return
        val foreground = ForegroundAppMonitor.currentPackage
        if (foreground != null && foreground == context.packageName) {
            BootLog.d("抽查 ${delayMs}ms：仍停在桌面，补开 pkg=$pkg")
            BootLaunchAppTask.scheduleFallback(context, "check_failed")
        } else {
            BootLog.d("抽查 ${delayMs}ms：已离开桌面 fg=$foreground pkg=$pkg")
        }
    }
}
