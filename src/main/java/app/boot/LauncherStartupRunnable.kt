/*
 * A Runnable that runs one of five launcher startup or theme actions chosen by kind: a theme
 * refresh, a scheduled-theme check, a system-theme apply, a refresh after adb authorization, or a
 * navigation-bar reset that starts the core boot again. Kinds 4 and above all take the last
 * branch.
 */
package app.boot

import android.content.Context
import app.launcher.ui.DialogHelper

class LauncherStartupRunnable(
    private val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> ThemeState.refresh(context)
            1 -> {
                // The stored scheduled task is cleared first; the schedule is reapplied only when
                // theme_mode is 101, and a missing pref reads as -1 and does nothing.
                ThemeSchedule.scheduledTask = null
                val mode = context.getSharedPreferences("launcher_prefs", Context.MODE_PRIVATE)
                    .getInt("theme_mode", -1)
                if (mode == 101) {
                    ThemeSchedule.applySchedule(context, "due")
                }
            }
            2 -> ThemeSystem.applySystem(context, "config")
            3 -> {
                val activeActivity = LauncherHelper.mainActivityRef?.get()?.takeIf {
                    !it.isFinishing && !it.isDestroyed
                }
                // The dialog refresh is skipped when no live activity exists, but the
                // authorization callback still runs.
                activeActivity?.let { DialogHelper.refresh(it) }
                NavBarBootCoordinator.instance.onAdbAuthorized(context)
            }
            else -> {
                LauncherSystemBars.resetNavBarHeightPacketCheck(context)
                LauncherHelper.requestNavSync()
                val appContext = context.applicationContext
                BootCoordinator.coreKicked.set(false)
                BootCoordinator.kickCoreStart(appContext, "apply-manual-ok")
                BootCoordinator.reportBootProgress(appContext, "apply-manual-ok")
            }
        }
    }
}
