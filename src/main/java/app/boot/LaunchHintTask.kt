package app.boot

import app.log.Logger as BootLog

/**
 * Runs 700 ms after the "opening" hint of the boot auto-launch: opens [pkg] (the vehicle
 * multimedia sentinel opens the media center) unless a newer round replaced [generation].
 */
class LaunchHintTask(
    val generation: Int,
    val context: android.content.Context,
    val pkg: String,
    val fallback: Boolean,
) : Runnable {
    override fun run() {
        if (BootLaunchAppTask.pendingHintTask === this) BootLaunchAppTask.pendingHintTask = null
        if (generation != BootLaunchAppTask.generation.get()) {
            BootLog.d("拉起已过期 gen=$generation pkg=$pkg")
            return
        }
        val target = if (pkg.trim() == "__vehicle_multimedia__") "com.fenvevia.mediacenter" else pkg
        BootLaunchAppTask.launchViaStartActivity(context, target, if (fallback) "补开" else "拉起")
        BootLaunchAppTask.launchInProgress.set(false)
    }
}
