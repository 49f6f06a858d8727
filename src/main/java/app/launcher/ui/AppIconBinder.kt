package app.launcher.ui

/** The app grid adapter, as the icon loader (TaskRunnable kinds 1 and 2) names it. */
typealias AppIconBinder = AppListAdapter2
