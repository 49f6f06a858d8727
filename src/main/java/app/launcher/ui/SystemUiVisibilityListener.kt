/*
 * Both bars follow the same pattern. When a bar is showing and its policy check passes, the stale
 * pending state and the cached light-bar values are cleared and a refresh is scheduled with true,
 * but only while the window has focus. When the check fails, the nav case hands off to
 * NavBarController and the status case to DeviceFeatureFlags.
 */
package app.launcher.ui

import android.view.View
import app.boot.LauncherSystemBars
import app.boot.SystemBarPolicy
import app.launcher.nav.DeviceFeatureFlags
import app.launcher.nav.NavBarController

/**
 * Reacts to system UI visibility changes by refreshing the system bar state.
 */
internal class SystemUiVisibilityListener(private val owner: AdbConnectController) : View.OnSystemUiVisibilityChangeListener {

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // A cleared flag means that bar is showing.
        val navVisible = (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
        // SYSTEM_UI_FLAG_FULLSCREEN set means the status bar is hidden; e.g. visibility 4 gives
        // statusVisible false, while visibility 2 hides only the navigation bar.
        val statusVisible = (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
        val activity = owner.activity
        if (navVisible) {
            if (SystemBarPolicy.isPolicyEnabled(activity)) {
                if (activity.hasWindowFocus()) {
                    SystemBarPolicy.clearStalePending()
                    // Both cached light values are nulled before the refresh is scheduled, so it
                    // starts without the previous values.
                    LauncherSystemBars.lastLightStatus = null
                    LauncherSystemBars.lastLightNav = null
                    owner.scheduleRefresh(true)
                }
            } else {
                NavBarController.onWindowChanged(activity)
            }
        }
        if (statusVisible) {
            // The status bar is gated by isPolicyActive, while the nav bar above is gated by
            // isPolicyEnabled.
            if (SystemBarPolicy.isPolicyActive(activity)) {
                if (activity.hasWindowFocus()) {
                    SystemBarPolicy.clearStalePending()
                    LauncherSystemBars.lastLightStatus = null
                    LauncherSystemBars.lastLightNav = null
                    owner.scheduleRefresh(true)
                }
            } else {
                DeviceFeatureFlags.enableFlags(activity)
            }
        }
    }
}
