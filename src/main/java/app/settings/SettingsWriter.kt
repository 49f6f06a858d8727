package app.settings

import android.content.Context
import app.boot.AccessibilityEnabler
import app.boot.SystemBarPolicy

/** The system settings that the launcher keeps, written again once the boot has settled. */
object SettingsWriter {
    /** The system-bar policy and the nav-bar accessibility service, both as saved. */
    fun applyDefaults(context: Context) {
        SystemBarPolicy.apply(context)
        AccessibilityEnabler.ensureRunning(context)
    }
}
