package app.launcher.ui

/** The launcher's main-thread handler holder, which some callers name LauncherActions. */
typealias LauncherActions = LauncherHandlers
