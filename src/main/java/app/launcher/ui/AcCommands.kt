package app.launcher.ui

/** The drawer row that separates the user apps from the system apps that follow it. */
object AcCommands : AppListEntry
