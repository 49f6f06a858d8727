/*
 * Runs a boot-time app launch in two stages selected by invocationStage, using BootLaunchAppTask's
 * generation counter, boot counter and reclaimed flag as shared state. Stage 0 checks that the
 * request is still current and that boot launch is enabled, and that the main activity does not
 * already have focus. It then reposts a copy of itself as stage 1 on the main handler. Stage 1
 * repeats the checks, clears ComponentMonitor and calls DialogFlow.launch.
 */
package app.boot

import app.cynetor.StreamVolumeAction

import android.content.Context

class BootLaunchTask(
    val requestId: Int,
    val sequence: Int,
    val appContext: Context,
    val launchMode: Int,
    val forceRetry: Boolean,
    val invocationStage: Int,
) : Runnable {
    override fun run() {
        when (this.invocationStage) {
            0 -> {
                // A task posted under an older request or boot pass exits without side effects;
                // e.g. one created with requestId 3 stops once generation holds 4.
                if (this.requestId != BootLaunchAppTask.generation.get()) return
                if (this.sequence != BootLaunchAppTask.bootGeneration.get()) return
                if (BootLaunchAppTask.reclaimed.get()) return
                if (!BootLaunchAppTask.isBootEnabled(this.appContext)) {
                    BootLaunchAppTask.reclaim("settings-off")
                    return
                }
                // A finishing or destroyed activity counts as absent, so only a live main activity
                // with window focus ends the launch with reclaim.
                val mainActivity = LauncherHelper.mainActivityRef?.get()
                    ?.takeIf { !it.isFinishing && !it.isDestroyed }
                if (mainActivity?.hasWindowFocus() == true) {
                    BootLaunchAppTask.reclaim("already focused")
                    return
                }
                // For launchMode 1, ComponentMonitor is prepared here and stage 1 waits 700 ms;
                // other modes post stage 1 with no delay.
                if (launchMode == 1) {
                    ComponentMonitor.prepare(this.appContext)
                }
                BootLaunchAppTask.mainHandler.postDelayed(
                    BootLaunchTask(
                        this.requestId,
                        this.sequence,
                        this.appContext,
                        this.launchMode,
                        this.forceRetry,
                        1),
                    if (launchMode == 1) 700L else 0L)
            }

            else -> {
                // The checks run again because generation, settings or focus may change while
                // stage 1 waits; if reclaimed is already set, stage 1 does nothing.
                if (this.requestId != BootLaunchAppTask.generation.get()) return
                if (this.sequence != BootLaunchAppTask.bootGeneration.get()) return
                if (!BootLaunchAppTask.reclaimed.get()) {
                    if (!BootLaunchAppTask.isBootEnabled(this.appContext)) {
                        BootLaunchAppTask.reclaim("settings-off")
                    } else {
                        val mainActivity = LauncherHelper.mainActivityRef?.get()
                            ?.takeIf { !it.isFinishing && !it.isDestroyed }
                        if (mainActivity?.hasWindowFocus() == true) {
                            BootLaunchAppTask.reclaim("already focused")
                        } else {
                            // ComponentMonitor is cleared only on this path, right before
                            // DialogFlow.launch.
                            ComponentMonitor.clear()
                            DialogFlow.launch(
                                this.appContext,
                                this.launchMode,
                                this.forceRetry,
                                "boot-app",
                                StreamVolumeAction(this.appContext, this.requestId, this.sequence, 1),
                                NavBarActionLambda.ACTION_13,
                                IndexedFunction(this.sequence, 4))
                        }
                    }
                }
            }
        }
    }
}
