package app.media

/**
 * An automation's "open music" with no package: the open-music job, [app.launcher.control.BackgroundTask]
 * kind 2, built with its (fullOpen, context, kind) constructor.
 */
typealias OpenMediaLauncherTask = app.launcher.control.BackgroundTask
