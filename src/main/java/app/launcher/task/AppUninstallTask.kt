package app.launcher.task

/** The ADB uninstall of one package: [BackgroundTask] kind 3 (`pm uninstall`). */
typealias AppUninstallTask = BackgroundTask
