package app.launcher.ui

/** The step PostDelayedAction posts on the hub's handler once its delay has passed. */
typealias AppLaunchWaiter = Runnable
