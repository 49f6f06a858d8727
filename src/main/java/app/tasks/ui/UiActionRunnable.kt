package app.tasks.ui

/** The posted-task runner is called by this name in the nav-bar and settings code. */
typealias UiActionRunnable = AppListAdapter
