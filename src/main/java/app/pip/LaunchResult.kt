package app.pip

/** How a launch on a display ended (see [PipLauncher.launchOnDisplay]). */
sealed class LaunchResult

/** The app was started on the display, or moved there. */
object Launched : LaunchResult()

/** The app is shown on the instrument cluster, so it is left there. */
object SkippedLaunch : LaunchResult()

/** Nothing to launch: a blank package, or no activity resolves for it. */
object IgnoredLaunch : LaunchResult()

/** Neither the core nor local ADB is available. */
object NoChannel : LaunchResult()
