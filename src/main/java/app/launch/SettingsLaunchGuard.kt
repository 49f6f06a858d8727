package app.launch

import android.os.SystemClock

/**
 * Marks the few seconds while the settings screen is being started, so the launch is not taken
 * for the user leaving the launcher.
 */
object SettingsLaunchGuard {
    private const val LAUNCH_WINDOW_MS = 3_000L

    @Volatile private var launchStartedAt = 0L

    fun beginSettingsLaunch() {
        launchStartedAt = SystemClock.uptimeMillis()
    }

    fun endSettingsLaunch() {
        launchStartedAt = 0L
    }

    fun isLaunching(): Boolean {
        val started = launchStartedAt
        return started != 0L && SystemClock.uptimeMillis() - started < LAUNCH_WINDOW_MS
    }
}
