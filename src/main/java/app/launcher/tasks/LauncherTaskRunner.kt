package app.launcher.tasks

/** The merged task runner [tasks.AcIntReader] under the name the overlay code uses. */
typealias LauncherTaskRunner = tasks.AcIntReader
