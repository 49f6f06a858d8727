package app.launcher.ui

/** Texts the settings and setup screens copy for the user. */
object SettingsActivity {
    /** The console command that dumps the launcher's log; %s is the launcher's package name. */
    const val DEBUG_LOG_TEMPLATE = "logcat -d -v time | grep -i %s"
}
