package app.launcher.ui

/** Extras action: opens the settings hub on its first page. */
object DoorAlertSource : AppUtils()
