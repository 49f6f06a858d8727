/*
 * Applies a target theme mode on the UI thread; ThemeSchedule posts it with mode 0 and ThemeSystem
 * with 1. When the activity is ready and interactive, the work is handed to the activity's task
 * queue and the owning object's lastNight is recorded as applied, with pendingRefresh cleared.
 * Otherwise the theme is applied directly and pendingRefresh is set, so that object's next
 * onResume applies it again. Only the mode 0 path also updates the car screen.
 */
package app.boot

import android.content.Context
import app.localmusic.DispatchLambda
import app.savedstate.ThemeState
import app.statusbar.StatusBarCover
import com.fenvevia.qiangu.launcher.MainActivity

/** 切主题同步上车屏等。 */
class ThemeApplyRunnable(
    val themeMode: Int,
    val mode: Int,
    val context: Context,
    val activity: MainActivity,
    val night: Boolean
) : Runnable {

    override fun run() {
        when (this.mode) {
            0 -> {
                // Readiness is checked again here because the caller's check ran before the post,
                // and the state may have changed since.
                if (this.activity.isReady() && this.activity.isInteractive()) {
                    this.activity.scheduleTask(FileCopier(this.themeMode, 1, this.context, this.activity, this.night))
                    ThemeSchedule.lastNight = this.night
                    ThemeSchedule.pendingRefresh = false
                    return
                }
                // setMode is called only on a real change, so an unchanged mode does not trigger
                // it again.
                if (ThemeState.mode != this.themeMode) {
                    ThemeState.setMode(this.themeMode)
                }
                LauncherHelper.syncDesktopNightMode(this.context)
                val uri = ThemeCarScreen.globalSettingsUri
                ThemeCarScreen.applyCarScreenMode(this.context, this.night)
                // A true value makes ThemeSchedule.onResume reapply even if night has not changed
                // since lastNight was recorded.
                ThemeSchedule.pendingRefresh = true
                LauncherHelper.refreshState()
                StatusBarCover.scheduleRebuild(this.context)
            }
            else -> {
                if (this.activity.isReady() && this.activity.isInteractive()) {
                    this.activity.scheduleTask(DispatchLambda(this.themeMode, this.context, this.activity, 7))
                    ThemeSystem.lastNight = this.night
                    ThemeSystem.pendingRefresh = false
                    return
                }
                // This branch matches mode 0, but without the car-screen step, and it records its
                // state in ThemeSystem.
                if (ThemeState.mode != this.themeMode) {
                    ThemeState.setMode(this.themeMode)
                }
                LauncherHelper.syncDesktopNightMode(this.context)
                ThemeSystem.pendingRefresh = true
                LauncherHelper.refreshState()
                StatusBarCover.scheduleRebuild(this.context)
            }
        }
    }
}
