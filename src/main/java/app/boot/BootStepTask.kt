package app.boot

import android.content.Context

/**
 * The staged boot steps that [BootCoordinator] posts on its main handler:
 * 2 retries the auto-launch after waiting, 3 reports progress on a cold start, 4 is the 6 s
 * shell-ready fallback, 5 starts nav-bar enabling, 6 the early Core start and 7 the 12.3 s Core
 * fallback.
 */
class BootStepTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        val ctx = context.applicationContext
        when (kind) {
            2 -> {
                BootCoordinator.pendingLaunchTask = null
                BootCoordinator.scheduleAutoLaunch(ctx, "wait-retry")
            }
            3 -> BootCoordinator.reportBootProgress(ctx, "main-cold-start")
            4 -> {
                BootCoordinator.shellFallbackTask = null
                BootCoordinator.onShellReady(ctx, "shell-fallback-6s")
            }
            5 -> {
                BootCoordinator.heavyStartTask = null
                if (NavBarBootCoordinator.isNavRecoverReady(ctx) && !AccessibilityEnabler.isServiceReady(ctx)) {
                    NavBarBootCoordinator.dispatchRecover(ctx, "app_cold_start", "LauncherAppColdStart", false)
                } else {
                    LauncherSystemBars.refreshNavBarState(ctx)
                }
                BootCoordinator.reportBootProgress(ctx, "nav-step")
            }
            6 -> {
                BootCoordinator.earlyCoreTask = null
                BootCoordinator.kickCoreStart(ctx, "early-core")
            }
            7 -> {
                BootCoordinator.coreFallbackTask = null
                BootCoordinator.kickCoreStart(ctx, "core-fallback")
            }
        }
    }
}
