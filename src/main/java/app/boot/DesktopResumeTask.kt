/*
 * Runs a deferred desktop refresh on MainActivity and, if the nav bar service is ready but
 * unbound, starts an adb enable and rebind. The token must still equal activity.resumeToken, so an
 * older task posted before a newer resume exits without doing anything.
 */
package app.boot

import app.launcher.nav.DeviceFeatureFlags

import com.fenvevia.qiangu.launcher.MainActivity

class DesktopResumeTask(
    val token: Int,
    val activity: MainActivity,
    val refreshIcons: Boolean,
    val skipResume: Boolean,
) : Runnable {
    override fun run() {
        if (token != this.activity.resumeToken || !this.activity.isUiReady() || !this.activity.isDesktopVisible()) return
        // The pending reference is cleared only after all guards pass; a stale task leaves the
        // newer pending task in place.
        this.activity.pendingResume = null
        if (refreshIcons) {
            DeviceFeatureFlags.refresh(this.activity)
        }
        ThemeSystem.onResume(this.activity)
        UserShell.refresh(this.activity)
        DesktopHelper.refresh(this.activity)
        if (!skipResume) {
            val applicationContext = this.activity.applicationContext
            // Rebinding requires all of these: not sleeping, enabled, ready, heavy boot started,
            // not yet bound, and no accessibility write or rebind already in progress.
            if (NavBarBootCoordinator.state != PowerState.SLEEPING) {
                if (NavBarBootCoordinator.isEnabled(applicationContext) &&
                    NavBarBootCoordinator.isReady(applicationContext) &&
                    BootCoordinator.heavyStarted.get() &&
                    !NavBarBootCoordinator.isBound(applicationContext) &&
                    !AccessibilityEnabler.writeInProgress.get() &&
                    !NavBarBootCoordinator.rebinding.get()) {
                    NavBarBootCoordinator.adbEnableAndRebind(applicationContext, "desktop_resume", "DesktopResume", false)
                }
            }
        }
    }
}
