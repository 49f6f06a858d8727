package app.launcher.ui

/** A request a SafeRunner runs once its queue has drained: plain work to run. */
typealias ExecutionRequest = Runnable
