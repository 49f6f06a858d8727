package app.launcher.ui

/** The PiP restore step posted on resume (DispatchTask kind 14: activity, 14, saved DockVisibility). */
typealias ArgRunnable = DispatchTask
