package app.launcher.ui

/** The appearance controller's deferred desktop steps (kinds 0-5) are [DesktopRefreshTask]. */
typealias LauncherActionRunnable = DesktopRefreshTask
