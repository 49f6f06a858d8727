package app.settings

import android.content.Context
import app.boot.AccessibilityEnabler
import app.boot.LauncherSystemBars

/** The system settings that the launcher keeps, written again once the boot has settled. */
object SettingsWriter {
    /**
     * The nav-bar accessibility service runs while the launcher's own nav bar replaces the car
     * maker's, as LauncherHelper.applyServiceState keeps it; the boot applies the bar policy itself.
     */
    fun applyDefaults(context: Context) {
        if (LauncherSystemBars.isOemNavBarDisabled(context)) AccessibilityEnabler.ensureRunning(context)
    }
}
