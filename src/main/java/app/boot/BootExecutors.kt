package app.boot

/** The nav-bar system-status panel's poll runs on [BackgroundExecutor]'s executor. */
typealias BootExecutors = BackgroundExecutor
