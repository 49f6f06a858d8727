package app.launcher.ui

/** Extras action: opens the built-in local music player. */
object AlarmSound : AppUtils()
